/*
 * Holds the fixed expiry date of active records and returns it, or the current JVM clock time (not
 * read from a database), as a new Timestamp on each call.
 */
package com.torravio.common;

import java.sql.Timestamp;
import java.util.Date;

public final class ApplicationDates {

	/** Fecha hasta la que es vigente un registro activo. */
	public static final Date DEFAULT_EXPIRY_DATE = java.sql.Date.valueOf("2999-12-31");

	private ApplicationDates() {
	}

	public static Timestamp getDefaultExpiryTimestamp() {
		return new Timestamp(DEFAULT_EXPIRY_DATE.getTime());
	}

	public static Timestamp getDBTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}
}
