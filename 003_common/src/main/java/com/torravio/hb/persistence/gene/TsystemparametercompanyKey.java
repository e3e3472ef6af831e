/*
 * Embeddable composite key of company, parameter name and expiry timestamp. AbstractKey compares
 * all three reflectively, so a lookup must give the exact fhasta value stored in the row.
 */
package com.torravio.hb.persistence.gene;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

@Embeddable
public class TsystemparametercompanyKey extends AbstractKey {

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
}
