package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@Embeddable
public class TrulesbpmdefinitionsKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer creglabpm;

	private Timestamp fhasta;

	public TrulesbpmdefinitionsKey() {
	}

	public TrulesbpmdefinitionsKey(Integer pRule, Timestamp pExpiry) {
		this.creglabpm = pRule;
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
