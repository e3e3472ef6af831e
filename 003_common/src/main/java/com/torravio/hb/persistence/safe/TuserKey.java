/*
 * Embeddable key of cusuario and expiry timestamp fhasta. Equality and hashing compare both fields
 * reflectively through AbstractKey.
 */
package com.torravio.hb.persistence.safe;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

@Embeddable
public class TuserKey extends AbstractKey {

	private static final long serialVersionUID = 1L;

	private String cusuario;

	private Timestamp fhasta;

	public TuserKey() {
	}

	public TuserKey(String pUser, Timestamp pExpiry) {
		this.cusuario = pUser;
		this.fhasta = pExpiry;
	}
}
