/*
 * Named list of Record rows. getRecords returns the live list, so rows are added and removed
 * through it, and the name is fixed at construction.
 */
package com.torravio.dto.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final List<Record> records = new ArrayList<Record>();

	public Table(String pName) {
		this.name = pName;
	}

	public String getName() {
		return name;
	}

	public List<Record> getRecords() {
		return records;
	}
}
