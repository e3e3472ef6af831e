package com.torravio.hb.persistence.rule;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Regla BPM; subrogado "0" limpia el estado de autorizacion antes de evaluarla.
 */
@Entity
public class Trulesbpmid implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer creglabpm;

	private String subrogado;

	public String getSubrogado() {
		return subrogado;
	}
}
