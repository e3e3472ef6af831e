/*
 * Entity keyed by TrulesbpmdefinitionsKey whose one readable property is the Clob pseudocodigo.
 * BeanManager.readClob can turn it into text, giving an empty string for null.
 */
package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Clob;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Definicion (DRL) de una regla BPM.
 */
@Entity
public class Trulesbpmdefinitions implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TrulesbpmdefinitionsKey pk;

	private Clob pseudocodigo;

	public Clob getPseudocodigo() {
		return pseudocodigo;
	}
}
