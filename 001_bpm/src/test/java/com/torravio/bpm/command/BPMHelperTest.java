/*
 * Runs subsystem 01 transactions in process through RequestProcessorEmbedded and checks how flow
 * actions, rules, notifications and transaction steps change the reply, the log and the tables.
 * All tests share one database: data() adds a rule set and the user GERENTE7 once, and tests
 * insert their own TFLOWINSTANCE rows under distinct message numbers. Some steps call BPMHelper,
 * Notify, BPMNotify and the transaction commands directly.
 */
package com.torravio.bpm.command;

import static com.torravio.bpm.TestData.count;
import static com.torravio.bpm.TestData.detail;
import static com.torravio.bpm.TestData.execute;
import static com.torravio.bpm.TestData.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.bpm.common.BPMNotify;
import com.torravio.bpm.common.CommitTransaction;
import com.torravio.bpm.common.InitTransaction;
import com.torravio.bpm.common.Notify;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.RequestProcessorEmbedded;

import java.io.StringWriter;
import java.util.Arrays;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

public class BPMHelperTest {

	private static final String HASTA = "TIMESTAMP '2999-12-31 00:00:00'";

	@BeforeClass
	public static void data() {
		// Rule set 8 holds one rule: when MONTO is above 1000, _USER_NOTIFY becomes GERENTE.
		// GERENTE7 is the user the notify test resolves for company 7.
		execute("INSERT INTO TRULESBPMID VALUES (8, '1')",
				"INSERT INTO TRULESBPMDEFINITIONS VALUES (8, " + HASTA + ", 'import com.torravio.dto.management.Detail\n"
						+ "rule \"monto alto\" when $d : Detail(findFieldByNameCreate(\"MONTO\").getLongValue() > 1000)\n"
						+ "then $d.findFieldByNameCreate(\"_USER_NOTIFY\").setValue(\"GERENTE\"); end')",
				"INSERT INTO TCOMPANIAUSUARIOS VALUES ('GERENTE7', 7, " + HASTA + ", 2)");
	}

	/**
	 * Returns the processed Detail, which carries the response code and every field the
	 * transaction changed.
	 */
	private static Detail process(String pTransaction, String pFields) throws Exception {
		return new RequestProcessorEmbedded(detail("subsystem='01' transaction='" + pTransaction + "' version='01'",
				pFields)).process();
	}

	@Test
	public void transactionsRunTheirFlowActions() throws Exception {
		// Log output is captured in memory so the test can check what the flow actions wrote.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		TorravioLogger.getLogger().addAppender(appender);
		// Both transactions must answer code 0, set ESTADO to REVISADO and empty _MESSAGE_.
		for (String transaction : new String[] { "1000", "1001" }) {
			Detail detail = process(transaction, "<field name='_MESSAGE_' value='hola'/>");
			assertEquals("0", detail.getResponse().getCode());
			assertEquals("REVISADO", detail.findFieldByName("ESTADO").getValue());
			assertEquals("", detail.findFieldByName("_MESSAGE_").getValue());
		}
		TorravioLogger.getLogger().removeAppender(appender);
		assertTrue(log.toString(), log.toString().contains("Acciones ejecutadas"));
		// The log must hold a warning from registrar, and no JBPM4_EXECUTION row starting with
		// acciones. may remain.
		assertTrue("C1", log.toString().contains("WARN - registrar"));
		assertEquals(0, count("JBPM4_EXECUTION WHERE ID_ LIKE 'acciones.%'"));
	}

	@Test
	public void actionErrorStopsTheFlowWithItsCode() throws Exception {
		// Transaction 1002 must stop with BPM050 and the message MONTO EXCEDIDO, leaving no
		// execution under error.%.
		GeneralResponse response = process("1002", "").getResponse();
		assertEquals(Arrays.asList("BPM050", "MONTO EXCEDIDO"), Arrays.asList(response.getCode(), response.getUserMessage()));
		assertEquals(0, count("JBPM4_EXECUTION WHERE ID_ LIKE 'error.%'"));
	}

	@Test
	public void flowCommitsOrRollsBackItsTransactions() throws Exception {
		Detail request = detail("subsystem='01' transaction='1003' version='01'", "");
		Record record = new Record();
		// Field names take the form TABLE+COLUMN; this record names transaction 06.2200.
		record.findFieldByNameCreate("TSUBSISTEMATRANSACCIONES+CSUBSISTEMA").setValue("06");
		record.findFieldByNameCreate("TSUBSISTEMATRANSACCIONES+CTRANSACCION").setValue("2200");
		Table table = new Table("TAUTORIZACIONFLUJO");
		table.getRecords().add(record);
		request.addTable(table);
		assertEquals("0", new RequestProcessorEmbedded(request).process().getResponse().getCode());
		// This request must write users 057001, 057002 and 057700 for company 99.
		assertEquals(Arrays.asList("057001", "057002", "057700"), Helper.getSession()
				.createSQLQuery("SELECT CUSUARIO FROM TCOMPANIAUSUARIOS WHERE CPERSONA_COMPANIA = 99 ORDER BY 1").list());
		// Transaction 1006 fails with GEN002, and afterwards 057001 must still appear exactly
		// once.
		assertEquals("GEN002", process("1006", "").getResponse().getCode());
		Helper.beginTransaction();
		Helper.commitTransaction();
		assertEquals(1, count("TCOMPANIAUSUARIOS WHERE CUSUARIO = '057001'"));

		Detail detail = new Detail();
		// The insert runs between InitTransaction and CommitTransaction; with response code BPM999
		// on the detail, the row must not be found afterwards.
		new InitTransaction().execute(detail);
		Helper.getSession().createSQLQuery("INSERT INTO TCOMPANIAUSUARIOS (CUSUARIO) VALUES ('DESHACER')").executeUpdate();
		detail.setResponse(new GeneralResponse("BPM999"));
		new CommitTransaction().execute(detail);
		assertEquals(0, count("TCOMPANIAUSUARIOS WHERE CUSUARIO = 'DESHACER'"));
		request = detail("subsystem='01' transaction='1003' version='01'", "");
		// An empty TAUTORIZACIONFLUJO table still answers 0.
		request.addTable(new Table("TAUTORIZACIONFLUJO"));
		assertEquals("sin registros", "0", new RequestProcessorEmbedded(request).process().getResponse().getCode());
	}

	@Test
	public void notifyThenRecordTheFlowState() throws Exception {
		String pid = BPMProcessor.startProcessInstanceByKey("revisar", null).getPid();
		execute("INSERT INTO TFLOWINSTANCE (NUMEROMENSAJE, NOMBREINSTANCIA) VALUES ('M16', '" + pid + "')");
		// _USER_NOTIFY 7 must resolve to GERENTE7, the user data() inserted for company 7. The
		// reply must also carry that user in __BPMAUTHUSERS__, the Notify class as post event,
		// rule 5 and message AUTORIZACION.
		Detail detail = process("1004", "<field name='_ROL1' value='X'/><field name='_USER_NOTIFY' value='7'/>"
				+ "<field name='BPMInstanceName' value='" + pid + "'/>");
		assertEquals("0", detail.getResponse().getCode());
		assertEquals(Arrays.asList("GERENTE7", "GERENTE7", "com.torravio.bpm.common.Notify", "5", "AUTORIZACION"),
				Arrays.asList(detail.findFieldByName("_USER_NOTIFY").getValue(),
						detail.findFieldByName("__BPMAUTHUSERS__").getValue(),
						detail.findFieldByName("__POSTEVENT__").getValue(), detail.findFieldByName("APPLYRULE").getValue(),
						detail.findFieldByName("_MESSAGE").getValue()));
		// BPMNotify on that reply sets the current activity of the M16 row to espera.
		new BPMNotify().execute(detail);
		assertEquals("espera", query("SELECT ACTIVIDADACTUAL FROM TFLOWINSTANCE WHERE NUMEROMENSAJE = 'M16'"));

		Detail origin = new Detail(), role = detail("", "<field name='_ROL1' value='X'/><field name='_USER_NOTIFY' value='7'/>");
		// Notify also copies the resolved user into the origin request held by RequestData; the
		// origin is cleared right after.
		RequestData.setOrigin(origin);
		new Notify().execute(role, "AUTORIZACION", "5", role);
		RequestData.setOrigin(null);
		assertEquals("GERENTE7", origin.findFieldByName("_USER_NOTIFY").getValue());
		Detail alone = new Detail();
		// With no origin set, Notify must return the Detail it was given.
		assertEquals("sin origen", alone, new Notify().execute(alone, "AUTORIZACION", "5", alone));
		RequestData.setOrigin(null);
	}

	@Test
	public void ruleThroughTransaction8004KeepsTheLastUser() throws Exception {
		String fields = "<field name='_USER_NOTIFY' value='JUAN'/><field name='MONTO' value=";
		// MONTO 5000 is above 1000, so rule set 8 replaces JUAN with GERENTE; MONTO 10 leaves
		// JUAN.
		assertEquals("GERENTE", process("1005", fields + "'5000'/>").findFieldByName("_USER_NOTIFY").getValue());
		assertEquals("JUAN", process("1005", fields + "'10'/>").findFieldByName("_USER_NOTIFY").getValue());
	}

	@Test
	public void pidFromTheRequestOrTheFlowRecord() throws Exception {
		BPMHelper helper = BPMHelper.getInstance();
		// getPID takes BPMInstance as given; otherwise it looks up NUMEROMENSAJE in TFLOWINSTANCE,
		// and M11, which has no row, gives BPM0004.
		assertEquals("p1", helper.getPID(detail("", "<field name='BPMInstance' value='p1'/>")));
		BPMProcessor flow = BPMProcessor.startProcessInstanceByKey("revisar", null);
		execute("INSERT INTO TFLOWINSTANCE (NUMEROMENSAJE, NOMBREINSTANCIA) VALUES ('M10', '" + flow.getPid() + "')");
		assertEquals(flow.getPid(), helper.getPID(detail("", "<field name='NUMEROMENSAJE' value='M10'/>")));
		Detail unknown = detail("", "<field name='NUMEROMENSAJE' value='M11'/>");
		assertEquals("BPM0004", assertThrows(TorravioException.class, () -> helper.getPID(unknown)).getCode());

		// After sendOK, updateStatus inside a transaction must set FINALIZADO to 1 on the M10 row.
		flow.sendOK();
		Helper.beginTransaction();
		helper.updateStatus(flow.getPid());
		Helper.commitTransaction();
		assertEquals("1", query("SELECT FINALIZADO FROM TFLOWINSTANCE WHERE NUMEROMENSAJE = 'M10'"));
	}
}
