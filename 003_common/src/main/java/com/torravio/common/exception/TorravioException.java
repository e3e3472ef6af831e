/*
 * Unchecked exception that carries an error code. Every constructor funnels into the four-argument
 * one, which formats the message with MessageFormat. The cause-only constructor uses GENERIC_CODE
 * and puts the cause's message, or "null", into {0}.
 */
package com.torravio.common.exception;

import java.text.MessageFormat;

public class TorravioException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static final String GENERIC_CODE = "GEN999";

	private final String code;

	public TorravioException(String pCode, String pMessage) {
		this(pCode, pMessage, null, new Object[0]);
	}

	public TorravioException(String pCode, String pMessage, Object[] pParameters) {
		this(pCode, pMessage, null, pParameters);
	}

	public TorravioException(String pCode, String pMessage, Exception pCause) {
		this(pCode, pMessage, pCause, new Object[0]);
	}

	public TorravioException(String pCode, String pMessage, Exception pCause, Object[] pParameters) {
		// Messages go through MessageFormat even without parameters, so a single quote must be
		// doubled to appear, and an unfilled {n} stays as written.
		super(MessageFormat.format(pMessage, pParameters), pCause);
		this.code = pCode;
	}

	public TorravioException(Exception pCause) {
		this(GENERIC_CODE, "ERROR NO CONTROLADO: {0}", pCause, new Object[] { String.valueOf(pCause.getMessage()) });
	}

	public String getCode() {
		return code;
	}
}
