/*
 * JPA entity with an embedded composite key that exposes only the user's status code, read as a
 * string.
 */
package com.torravio.hb.persistence.safe;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Usuario del sistema y su estado.
 */
@Entity
public class Tuser implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TuserKey pk;

	private String cestatususuario;

	public String getCestatususuario() {
		return cestatususuario;
	}
}
