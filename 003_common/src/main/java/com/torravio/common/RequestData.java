/*
 * Holds two per-thread Detail references, the current request and its origin.
 * RequestProcessorEmbedded sets them for the outermost call and clears them afterwards, so nested
 * calls see the outer values.
 */
package com.torravio.common;

import com.torravio.dto.management.Detail;

/**
 * Datos de la peticion que se procesa en el hilo actual.
 */
public final class RequestData {

	private static final ThreadLocal<Detail> SESSION = new ThreadLocal<Detail>();

	private static final ThreadLocal<Detail> ORIGIN = new ThreadLocal<Detail>();

	private RequestData() {
	}

	public static void setSession(Detail pDetail) {
		SESSION.set(pDetail);
	}

	public static Detail getDetail() {
		return SESSION.get();
	}

	public static void setOrigin(Detail pDetail) {
		ORIGIN.set(pDetail);
	}

	public static Detail getOrigin() {
		return ORIGIN.get();
	}
}
