/*
 * Test helpers that run native SQL through the shared Helper session and build a Detail from XML
 * whose user attribute is fixed to ANA; query and count read within whatever session is open,
 * while execute commits its statements and then closes the session.
 */
package com.torravio.bpm;

import com.torravio.common.Helper;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;

/**
 * Datos de prueba en la base H2 y detalles escritos en XML.
 */
public final class TestData {

	private TestData() {
	}

	public static Object query(String pSql) {
		return Helper.getSession().createSQLQuery(pSql).uniqueResult();
	}

	/**
	 * pSql is the FROM clause, a table optionally followed by a WHERE, and the result is cast
	 * through Number so any numeric type the query returns can be read.
	 */
	public static long count(String pSql) {
		return ((Number) query("SELECT COUNT(*) FROM " + pSql)).longValue();
	}

	/**
	 * All statements share one transaction.
	 */
	public static void execute(String... pStatements) {
		Helper.beginTransaction();
		for (String statement : pStatements) {
			Helper.getSession().createSQLQuery(statement).executeUpdate();
		}
		Helper.commitTransaction();
		Helper.closeSession();
	}

	public static Detail detail(String pHeader, String pFields) throws Exception {
		return new Detail(new XMLParser("<detail user='ANA' " + pHeader + ">" + pFields + "</detail>"));
	}
}
