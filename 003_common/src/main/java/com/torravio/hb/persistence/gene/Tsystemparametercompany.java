/*
 * JPA entity with an embedded composite key; of a per-company system parameter it exposes only the
 * numeric value, read as a BigDecimal.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Parametro del sistema por compania.
 */
@Entity
public class Tsystemparametercompany implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TsystemparametercompanyKey pk;

	private BigDecimal valornumerico;

	public BigDecimal getValornumerico() {
		return valornumerico;
	}
}
