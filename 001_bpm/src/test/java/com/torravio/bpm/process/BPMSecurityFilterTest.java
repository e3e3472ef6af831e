/*
 * Checks BPMSecurityFilter against the flow named by security.filter.flow: with the default
 * "seguridad" flow a request passes and the same Detail comes back, with "revisar" normalProcess
 * fails with BPM032, and with a blank name it fails with BPM030. The property is restored in
 * finally because the configuration is shared with other tests.
 */
package com.torravio.bpm.process;

import static com.torravio.bpm.TestData.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;

import org.apache.commons.configuration.Configuration;
import org.junit.Test;

public class BPMSecurityFilterTest {

	@Test
	public void passesWhenTheFlowFinishesOnly() throws Exception {
		BPMSecurityFilter filter = new BPMSecurityFilter();
		Detail detail = new Detail();
		assertSame(detail, filter.normalProcess(detail));
		assertSame(detail, filter.loginProcess(detail));

		Configuration config = PropertiesHandler.getConfig("security");
		// Counting executions before the failing call shows that the waiting flow is ended, since
		// the row count ends up unchanged.
		long waiting = count("JBPM4_EXECUTION");
		try {
			config.setProperty("security.filter.flow", "revisar");
			assertEquals("BPM032", assertThrows(TorravioException.class, () -> filter.normalProcess(detail)).getCode());
			assertEquals("el flujo que espera se finaliza", waiting, count("JBPM4_EXECUTION"));
			config.setProperty("security.filter.flow", " ");
			assertEquals("BPM030", assertThrows(TorravioException.class, () -> filter.normalProcess(detail)).getCode());
		} finally {
			config.setProperty("security.filter.flow", "seguridad");
		}
	}
}
