/*
 * Converts a value to a requested class, with special cases for Integer and Clob, and reads a Clob
 * into a String.
 */
package com.torravio.common;

import java.sql.Clob;

import javax.sql.rowset.serial.SerialClob;

import org.apache.commons.io.IOUtils;

public final class BeanManager {

	private BeanManager() {
	}

	public static Object convertObject(Object pValue, Class<?> pClass) throws Exception {
		if (pValue == null) {
			return null;
		}
		if (pClass == Integer.class && !(pValue instanceof Integer)) {
			// Numbers are narrowed with intValue, so 3.9 gives 3. Other values are parsed from
			// trimmed text, so " 42 " gives 42 and non-numeric text throws NumberFormatException.
			return pValue instanceof Number ? ((Number) pValue).intValue() : Integer.valueOf(pValue.toString().trim());
		}
		if (pClass == Clob.class && pValue instanceof String) {
			return new SerialClob(((String) pValue).toCharArray());
		}
		return pClass.cast(pValue);
	}

	public static String readClob(Clob pClob) throws Exception {
		// A null Clob reads as an empty string rather than null.
		return pClob == null ? "" : IOUtils.toString(pClob.getCharacterStream());
	}
}
