package com.torravio.hb.persistence;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Clave compuesta: igual a otra cuando lo son todos sus campos.
 */
public abstract class AbstractKey implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object pOther) {
		return EqualsBuilder.reflectionEquals(this, pOther);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
