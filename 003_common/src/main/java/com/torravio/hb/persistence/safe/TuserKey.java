package com.torravio.hb.persistence.safe;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@Embeddable
public class TuserKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cusuario;

	private Timestamp fhasta;

	public TuserKey() {
	}

	public TuserKey(String pUser, Timestamp pExpiry) {
		this.cusuario = pUser;
		this.fhasta = pExpiry;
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
