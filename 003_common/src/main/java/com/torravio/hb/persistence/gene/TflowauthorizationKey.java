package com.torravio.hb.persistence.gene;

import java.io.Serializable;

import javax.persistence.Embeddable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@Embeddable
public class TflowauthorizationKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cusuario;

	private Long secuencia;

	public TflowauthorizationKey() {
	}

	public TflowauthorizationKey(String pUser, Long pSequence) {
		this.cusuario = pUser;
		this.secuencia = pSequence;
	}

	@Override
	public boolean equals(Object pOther) {
		return EqualsBuilder.reflectionEquals(this, pOther);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
