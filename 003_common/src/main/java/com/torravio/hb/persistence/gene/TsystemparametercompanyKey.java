package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@Embeddable
public class TsystemparametercompanyKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer cpersona_compania;

	private String nombreparametro;

	private Timestamp fhasta;

	public TsystemparametercompanyKey() {
	}

	public TsystemparametercompanyKey(Integer pCompany, String pName, Timestamp pExpiry) {
		this.cpersona_compania = pCompany;
		this.nombreparametro = pName;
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
