/*
 * Embeddable key of rule number and expiry timestamp, compared field by field through AbstractKey,
 * so both values must equal the stored ones exactly.
 */
package com.torravio.hb.persistence.rule;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

@Embeddable
public class TrulesbpmdefinitionsKey extends AbstractKey {

	private static final long serialVersionUID = 1L;

	private Integer creglabpm;

	private Timestamp fhasta;

	public TrulesbpmdefinitionsKey() {
	}

	public TrulesbpmdefinitionsKey(Integer pRule, Timestamp pExpiry) {
		this.creglabpm = pRule;
		this.fhasta = pExpiry;
	}
}
