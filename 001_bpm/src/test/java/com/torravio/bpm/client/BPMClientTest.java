/*
 * Drives BPMClient against a FitBpmServer that is created before and closed after every test, and
 * checks replies, written rows and error codes. The send helper builds a subsystem 02 request for
 * user ANA with a given transaction and sequence. It reads the instance name for message M12 from
 * TFLOWINSTANCE at call time, so that row must exist before send runs. The first test takes one
 * flow through success, failure, retry and a lost server; the second checks that one reply adds
 * exactly one user row.
 */
package com.torravio.bpm.client;

import static com.torravio.bpm.TestData.count;
import static com.torravio.bpm.TestData.detail;
import static com.torravio.bpm.TestData.execute;
import static com.torravio.bpm.TestData.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torravio.bpm.server.FitBpmServer;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;

import org.apache.commons.configuration.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BPMClientTest {

	private FitBpmServer server;

	@Before
	public void start() throws Exception {
		server = new FitBpmServer();
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	/**
	 * Returns only the user message of the reply; failures reach the caller as TorravioException,
	 * whose code the tests compare.
	 */
	private static String send(String pTransaction, String pSequence) throws Exception {
		Detail request = detail("subsystem='02' transaction='" + pTransaction + "' version='01'",
				"<field name='__BPM_USUARIO__' value='ANA'/><field name='__BPM_SECUENCIA__' value='" + pSequence + "'/>"
						+ "<field name='BPMInstanceName' value='" + query("SELECT NOMBREINSTANCIA FROM TFLOWINSTANCE "
								+ "WHERE NUMEROMENSAJE = 'M12'") + "'/>");
		return new BPMClient().sendSerializable(request).getResponse().getUserMessage();
	}

	@Test
	public void answerThenEventsOrTheStoredStep() throws Exception {
		String pid = BPMProcessor.startProcessInstanceByKey("revisar", null).getPid();
		// Sequences 1 and 2 get authorization rows for ANA with status 'I' and detail <p/>;
		// sequence 4 has none.
		execute("INSERT INTO TFLOWINSTANCE (NUMEROMENSAJE, NOMBREINSTANCIA) VALUES ('M12', '" + pid + "')",
				"INSERT INTO TFLOWAUTHORIZATION VALUES ('ANA', 1, 'I', '<p/>'), ('ANA', 2, 'I', '<p/>')");
		// Sent as 02.1001.01, yet the reply names 05.7003.01, and that run adds user 057003 and
		// leaves the flow at espera.
		assertEquals("TRANSACCION 05.7003.01 REALIZADA", send("1001", "1"));
		assertEquals(1, count("TCOMPANIAUSUARIOS WHERE CUSUARIO = '057003'"));
		assertEquals("espera", query("SELECT ACTIVIDADACTUAL FROM TFLOWINSTANCE WHERE NUMEROMENSAJE = 'M12'"));

		Configuration config = PropertiesHandler.getConfig("processor");
		// Without a processor class for 05.7003.01 the step fails with GEN002; sequence 4, which
		// has no authorization row, fails with the same code.
		config.clearProperty("05.7003.01");
		assertEquals("GEN002", assertThrows(TorravioException.class, () -> send("1001", "2")).getCode());
		assertEquals("sin registro", "GEN002", assertThrows(TorravioException.class, () -> send("1001", "4")).getCode());
		// The failed sequence 2 is left with status B, and its detail keeps the <p/> template
		// XML-escaped in __TEMPLATE__HTML_BPM.
		assertEquals("B", query("SELECT ESTATUS FROM TFLOWAUTHORIZATION WHERE SECUENCIA = 2"));
		assertTrue(query("SELECT DETALLE FROM TFLOWAUTHORIZATION WHERE SECUENCIA = 2").toString()
				.contains("name=\"__TEMPLATE__HTML_BPM\" value=\"&lt;p/&gt;\""));
		config.setProperty("05.7003.01", "com.torravio.bpm.command.GrabarCommand");
		// With the mapping back and the row at B, a retry runs 05.7003.01 again even when sent as
		// transaction 9999.
		assertEquals("se reanuda sin el servidor", "TRANSACCION 05.7003.01 REALIZADA", send("9999", "2"));
		execute("UPDATE TFLOWAUTHORIZATION SET ESTATUS = 'M' WHERE SECUENCIA = 2");
		// Once the row is M, the same request answers 02.1001.01, the transaction of the earlier
		// request, not 9999.
		assertEquals("solo el evento posterior", "TRANSACCION 02.1001.01 REALIZADA", send("9999", "2"));

		assertEquals("BPM050", assertThrows(TorravioException.class, () -> {
			new BPMClient().sendSerializable(detail("subsystem='01' transaction='1002' version='01'", ""));
		}).getCode());
		server.close();
		// After the server is closed, a send fails with CON001.
		assertEquals("CON001", assertThrows(TorravioException.class, () -> send("1001", "3")).getCode());
	}

	@Test
	public void originTransactionRunsAgainAfterTheFlow() throws Exception {
		// Counting first keeps the check relative to whatever 021002 rows already exist.
		long before = count("TCOMPANIAUSUARIOS WHERE CUSUARIO = '021002'");
		assertEquals("TRANSACCION 02.1002.01 REALIZADA", send("1002", "5"));
		assertEquals("solo la del cliente se ve aqui", before + 1, count("TCOMPANIAUSUARIOS WHERE CUSUARIO = '021002'"));
	}
}
