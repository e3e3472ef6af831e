package com.torravio.processor;

import java.io.Serializable;

/**
 * Comando configurado para una transaccion, con su parametro opcional.
 */
public abstract class Command implements Serializable {

	private static final long serialVersionUID = 1L;

	private String parameter;

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String pParameter) {
		this.parameter = pParameter;
	}
}
