/*
 * Wraps any exception that is not a TorravioException in one with the generic code. It then builds
 * a response from that code, the formatted message and the full stack trace of the original
 * exception, leaving commitable false.
 */
package com.torravio.common.exception;

import com.torravio.dto.GeneralResponse;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Convierte una excepcion en la respuesta que se devuelve al cliente.
 */
public class ExceptionHandler {

	private final Exception exception;

	public ExceptionHandler(Exception pException, String pLanguage) {
		this.exception = pException;
	}

	public GeneralResponse manage() {
		TorravioException te = exception instanceof TorravioException ? (TorravioException) exception
				: new TorravioException(exception);
		GeneralResponse response = new GeneralResponse(te.getCode(), te.getMessage());
		response.setStackTrace(ExceptionUtils.getFullStackTrace(exception));
		return response;
	}
}
