/*
 * Tests RuleTrigger and RuleTriggerVerify on rules stored in the H2 tables, with results checked
 * both on the returned Detail and on the origin registered in RequestData. Rule 1 clears the
 * authorization state before running, rule 2 has no definition, rule 3 names an inactive user, and
 * rule 4 is the default mailbox. Negative ids take their rule from _AUT_SUBROGADO or the company's
 * DEFAULT_SUBROGADO, and the verifying trigger records notified users in _AUTH_HISTORY.
 */
package com.torravio.bpm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RuleTriggerTest {

	/**
	 * The same timestamp fills the date column of every row inserted by data().
	 */
	private static final String HASTA = "TIMESTAMP '2999-12-31 00:00:00'";

	/**
	 * Fires only when MONTO exceeds 1000: 5000 sets GERENTE and NOTIFICAR, while 10 leaves the
	 * detail as it was.
	 */
	private static final String MONTO_ALTO = "import com.torravio.dto.management.Detail\n"
			+ "rule \"monto alto\" when $d : Detail(findFieldByNameCreate(\"MONTO\").getLongValue() > 1000)\n"
			+ "then $d.findFieldByNameCreate(\"_USER_NOTIFY\").setValue(\"GERENTE\");\n"
			+ "$d.findFieldByNameCreate(\"_AUT_ESTADO\").setValue(\"NOTIFICAR\"); end";

	/**
	 * Matches any detail; stored as rule 4, the one named by BUZON_DEFAULT.
	 */
	private static final String BUZON = "import com.torravio.dto.management.Detail\n"
			+ "rule \"buzon\" when $d : Detail() then $d.findFieldByNameCreate(\"_USER_NOTIFY\").setValue(\"BUZON\"); end";

	private Detail origin;

	@BeforeClass
	public static void data() {
		sql("INSERT INTO TRULESBPMID VALUES (1, '0'), (2, '1'), (3, '1'), (4, '1')",
				"INSERT INTO TRULESBPMDEFINITIONS VALUES (1, " + HASTA + ", '" + MONTO_ALTO.replace("'", "''") + "')",
				"INSERT INTO TRULESBPMDEFINITIONS VALUES (3, " + HASTA + ", 'import com.torravio.dto.management.Detail\n"
						+ "rule \"otro\" when $d : Detail() then $d.findFieldByNameCreate(\"_USER_NOTIFY\").setValue(\"PEDRO\"); end')",
				"INSERT INTO TRULESBPMDEFINITIONS VALUES (4, " + HASTA + ", '" + BUZON + "')",
				"INSERT INTO TUSER VALUES ('GERENTE', " + HASTA + ", 'ACT'), ('PEDRO', " + HASTA + ", 'INA')",
				"INSERT INTO TSYSTEMPARAMETERCOMPANY VALUES (2, 'DEFAULT_SUBROGADO', " + HASTA + ", 1), "
						+ "(2, 'BUZON_DEFAULT', " + HASTA + ", 4)");
	}

	/**
	 * Commits but, unlike TestData.execute, leaves the session open.
	 */
	static void sql(String... pStatements) {
		Helper.beginTransaction();
		for (String statement : pStatements) {
			Helper.getSession().createSQLQuery(statement).executeUpdate();
		}
		Helper.commitTransaction();
	}

	/**
	 * Company 2 is the one with parameters, so the subrogate and mailbox lookups find their rows.
	 */
	static Detail detail(String pFields) throws Exception {
		return new Detail(new XMLParser("<detail user='ANA' company='2'>" + pFields + "</detail>"));
	}

	@Before
	public void origin() {
		origin = new Detail();
		RequestData.setOrigin(origin);
	}

	@Test
	public void ruleChangesDetailAndOrigin() throws Exception {
		Detail detail = new RuleTrigger().executeRule(detail("<field name='MONTO' value='5000'/>"), "1");
		assertEquals("GERENTE", detail.findFieldByName("_USER_NOTIFY").getValue());
		assertEquals("NOTIFICAR", origin.findFieldByName("_AUT_ESTADO").getValue());
		assertEquals("GERENTE", origin.findFieldByName("_USER_NOTIFY").getValue());

		// MONTO 10 does not fire the rule, yet _AUT_ESTADO X becomes null because rule 1 has
		// subrogado 0, and the origin's earlier GERENTE is replaced by null, so the copy to the
		// origin carries empty values as well.
		detail = new RuleTrigger().executeRule(detail("<field name='MONTO' value='10'/><field name='_AUT_ESTADO' value='X'/>"), "1");
		assertNull("subrogado 0 limpia el estado", detail.findFieldByName("_AUT_ESTADO").getValue());
		assertNull(origin.findFieldByName("_USER_NOTIFY").getValue());
	}

	@Test
	public void ruleWithoutDefinitionFails() throws Exception {
		// Rule 2 exists in TRULESBPMID but has no definition, and both trigger classes fail with
		// BPM-02.
		assertEquals("BPM-02", assertThrows(TorravioException.class,
				() -> new RuleTrigger().executeRule(detail(""), "2")).getCode());
		assertEquals("BPM-02", assertThrows(TorravioException.class,
				() -> new RuleTriggerVerify().executeRule(detail(""), "2")).getCode());
	}

	@Test
	public void negativeRuleTakesSubrogate() throws Exception {
		// The negative id does not name the rule itself: _AUT_SUBROGADO 1 makes rule 1 run, and
		// its notified user goes into _AUTH_HISTORY as a JSON count.
		Detail detail = new RuleTriggerVerify().executeRule(
				detail("<field name='MONTO' value='5000'/><field name='_AUT_SUBROGADO' value='1'/>"), "-1");
		assertEquals("GERENTE", detail.findFieldByName("_USER_NOTIFY").getValue());
		assertEquals("{\"GERENTE\":1}", detail.findFieldByName("_AUTH_HISTORY").getValue());
		assertEquals("NOTIFICAR", origin.findFieldByName("_AUT_ESTADO").getValue());

		// Without _AUT_SUBROGADO, -5 ends up like -1, because company 2's DEFAULT_SUBROGADO is 1.
		detail = new RuleTriggerVerify().executeRule(detail("<field name='MONTO' value='5000'/>"), "-5");
		assertEquals("DEFAULT_SUBROGADO", "GERENTE", origin.findFieldByName("_USER_NOTIFY").getValue());
	}

	@Test
	public void invalidUserGoesToDefaultMailbox() throws Exception {
		// Rule 3 names PEDRO, whose status is INA, so the verifying trigger falls back to
		// BUZON_DEFAULT rule 4 and records BUZON in the history.
		Detail detail = new RuleTriggerVerify().executeRule(detail(""), "3");
		assertEquals("PEDRO esta inactivo", "BUZON", detail.findFieldByName("_USER_NOTIFY").getValue());
		assertEquals("{\"BUZON\":1}", detail.findFieldByName("_AUTH_HISTORY").getValue());
		assertEquals("BUZON", origin.findFieldByName("_USER_NOTIFY").getValue());
	}

	@Test
	public void missingParameterFails() throws Exception {
		// Company 9 has no DEFAULT_SUBROGADO, so a negative id without _AUT_SUBROGADO fails with
		// GEN666.
		Detail detail = new Detail(new XMLParser("<detail user='ANA' company='9'/>"));
		assertEquals("GEN666", assertThrows(TorravioException.class,
				() -> new RuleTriggerVerify().executeRule(detail, "-1")).getCode());
	}
}
