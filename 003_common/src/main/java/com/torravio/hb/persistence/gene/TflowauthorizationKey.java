/*
 * Embeddable composite key of cusuario and secuencia. Equality and hash code come from
 * AbstractKey's reflective comparison of both fields.
 */
package com.torravio.hb.persistence.gene;

import com.torravio.hb.persistence.AbstractKey;

import javax.persistence.Embeddable;

@Embeddable
public class TflowauthorizationKey extends AbstractKey {

	private static final long serialVersionUID = 1L;

	private String cusuario;

	private Long secuencia;

	public TflowauthorizationKey() {
	}

	public TflowauthorizationKey(String pUser, Long pSequence) {
		this.cusuario = pUser;
		this.secuencia = pSequence;
	}
}
