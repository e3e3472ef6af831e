/*
 * JPA entity keyed by message number that records the instance name of a BPM flow, whether it
 * finished and its current activity; only the name has a getter, only the other two have setters,
 * and the key has no accessor.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Instancia de flujo BPM iniciada por un mensaje.
 */
@Entity
public class Tflowinstance implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String numeromensaje;

	private String nombreinstancia;

	private String finalizado;

	private String actividadactual;

	public String getNombreinstancia() {
		return nombreinstancia;
	}

	public void setFinalizado(String pFinalizado) {
		this.finalizado = pFinalizado;
	}

	public void setActividadactual(String pActividadactual) {
		this.actividadactual = pActividadactual;
	}
}
