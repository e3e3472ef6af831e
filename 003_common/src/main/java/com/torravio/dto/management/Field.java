/*
 * Named holder of one untyped value, whose typed getters convert on read.
 */
package com.torravio.dto.management;

import java.io.Serializable;

public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private Object value;

	public Field(String pName) {
		this.name = pName;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object pValue) {
		this.value = pValue;
	}

	public String getStringValue() {
		return value == null ? null : value.toString();
	}

	public Long getLongValue() {
		if (value == null) {
			return null;
		}
		// Numbers are converted with longValue, so 7.8 gives 7. Other values are parsed from
		// trimmed text, so " 15 " gives 15 and "abc" throws NumberFormatException.
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}
}
