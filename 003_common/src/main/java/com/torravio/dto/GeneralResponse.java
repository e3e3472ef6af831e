/*
 * Serializable result of a transaction: a fixed code and user message, plus a stack trace and a
 * commitable flag set afterwards. RequestProcessorEmbedded marks success with code "0" and
 * commitable true, while ExceptionHandler leaves commitable false and fills in the trace.
 */
package com.torravio.dto;

import java.io.Serializable;

public class GeneralResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String code;

	private final String userMessage;

	private String stackTrace;

	private boolean commitable;

	public GeneralResponse(String pCode) {
		this(pCode, null);
	}

	public GeneralResponse(String pCode, String pUserMessage) {
		this.code = pCode;
		this.userMessage = pUserMessage;
	}

	public String getCode() {
		return code;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String pStackTrace) {
		this.stackTrace = pStackTrace;
	}

	public boolean isCommitable() {
		return commitable;
	}

	public void setCommitable(boolean pCommitable) {
		this.commitable = pCommitable;
	}
}
