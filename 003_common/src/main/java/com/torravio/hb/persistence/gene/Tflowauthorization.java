package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.sql.Clob;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Autorizacion de un paso de flujo de un usuario: su estado y el detalle guardado.
 */
@Entity
public class Tflowauthorization implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TflowauthorizationKey pk;

	/**
	 * Step status; the client tests show B after a failed step and set M by hand.
	 */
	private String estatus;

	/**
	 * The stored request detail as XML text, read back as a string in the client tests.
	 */
	private Clob detalle;

	public String getEstatus() {
		return estatus;
	}

	public void setEstatus(String pEstatus) {
		this.estatus = pEstatus;
	}

	public Clob getDetalle() {
		return detalle;
	}

	public void setDetalle(Clob pDetalle) {
		this.detalle = pDetalle;
	}
}
