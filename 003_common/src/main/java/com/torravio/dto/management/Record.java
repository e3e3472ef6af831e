package com.torravio.dto.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Conjunto de campos con nombre.
 */
public class Record implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Field> fields = new ArrayList<Field>();

	public List<Field> getFields() {
		return fields;
	}

	/**
	 * Devuelve el campo con ese nombre, o null si no existe.
	 */
	public Field findFieldByName(String pName) {
		for (Field field : fields) {
			if (field.getName().equals(pName)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Devuelve el campo con ese nombre, creandolo sin valor si no existe.
	 */
	public Field findFieldByNameCreate(String pName) {
		Field field = findFieldByName(pName);
		if (field == null) {
			field = new Field(pName);
			fields.add(field);
		}
		return field;
	}
}
