/*
 * Creates the HQL query on the thread's current session at construction, so the query must be used
 * while that session is open. getObject returns null when no row matches and throws when more than
 * one does, while getScroll iterates the results.
 */
package com.torravio.common.hb;

import com.torravio.common.Helper;

import java.util.Date;

import org.hibernate.Query;
import org.hibernate.ScrollableResults;

/**
 * Consulta HQL sobre la sesion del hilo actual.
 */
public class UtilHB {

	private final Query query;

	public UtilHB(String pHql) {
		this.query = Helper.getSession().createQuery(pHql);
	}

	public void setString(String pName, String pValue) {
		query.setString(pName, pValue);
	}

	public void setInteger(String pName, Integer pValue) {
		query.setInteger(pName, pValue);
	}

	public void setTimestamp(String pName, Date pValue) {
		query.setTimestamp(pName, pValue);
	}

	public Object getObject() {
		return query.uniqueResult();
	}

	public ScrollableResults getScroll() {
		return query.scroll();
	}
}
