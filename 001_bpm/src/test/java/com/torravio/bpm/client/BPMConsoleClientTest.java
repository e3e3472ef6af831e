/*
 * Checks BPMConsoleClient against a local JbpmConsole. The image fetched for a deployed aprobacion
 * definition must equal the bundled aprobacion.png, an unknown id must give a 404 message and a
 * wrong password a 401 message.
 */
package com.torravio.bpm.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.apache.commons.io.IOUtils;
import org.jbpm.console.JbpmConsole;
import org.junit.Test;

public class BPMConsoleClientTest {

	@Test
	public void imageOfTheDeployedDefinition() throws Exception {
		BPMProcessor flow = BPMProcessor.startProcessInstanceByKey("aprobacion", null);
		String id = flow.getProcessInstance().getProcessDefinitionId();
		// Port 0 lets the system choose a free port, which getPort reads back.
		try (JbpmConsole console = new JbpmConsole("admin", "clave", 0)) {
			String url = "http://localhost:" + console.getPort() + "/jbpm-console";
			BPMConsoleClient client = new BPMConsoleClient(url, "admin", "clave");
			assertArrayEquals(BPMProcessorTest.resource("aprobacion.png"), IOUtils.toByteArray(client.getImage(id)));
			assertEquals("Error en la llamada al Servidor: 404",
					assertThrows(Exception.class, () -> client.getImage("nada-1")).getMessage());
			client.close();
			BPMConsoleClient intruder = new BPMConsoleClient(url, "admin", "otra");
			assertEquals("Error en la llamada al Servidor: 401",
					assertThrows(Exception.class, () -> intruder.getImage(id)).getMessage());
		}
		flow.end();
		// An https URL with no port gets 443.
		assertEquals(443, new BPMConsoleClient("https://localhost/jbpm-console", "admin", "clave").port);
	}
}
