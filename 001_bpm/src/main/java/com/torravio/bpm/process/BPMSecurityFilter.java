/*
 * Runs a configured business-process flow as a security filter step and waits for it to finish.
 * normalProcess reads the flow key from the "security" configuration and starts an instance with
 * the detail as its data. It then polls by process id and treats a missing instance as finished,
 * returning the same detail. If the instance is still there after polling, it is ended and an
 * error is thrown. loginProcess passes the detail through unchanged.
 */
package com.torravio.bpm.process;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.security.utils.Filter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Filtro personalizado que inicia el flujo de seguridad configurado, pasándole
 * el detalle en sus datos iniciales, y espera a que dicho flujo finalice.
 */
public class BPMSecurityFilter extends Filter {

	private static final Configuration CONFIG = PropertiesHandler
			.getConfig("security");

	private static final Logger LOGGER = TorravioLogger.getLogger();

	@Override
	public Detail normalProcess(final Detail pDetail) throws Exception {
		final Map<String, Object> data = new HashMap<String, Object>();
		final String flow = CONFIG.getString("security.filter.flow");
		// A null, empty or whitespace-only key fails with BPM030 before any process is started.
		if (StringUtils.isBlank(flow)) {
			throw new TorravioException("BPM030",
					"ES NECESARIO ESPECIFICAR UN FLUJO DE SEGURIDAD");
		}
		// The flow gets the caller's detail object under the key "detail", and that same reference
		// is returned on success.
		data.put("detail", pDetail);
		BPMProcessor process = BPMProcessor.startProcessInstanceByKey(flow,
				data);
		if (process.getProcessInstance() == null) {
			throw new TorravioException("BPM031",
					"NO SE PUDO INICIALIZAR EL FLUJO DE SEGURIDAD");
		}
		// Espera a que el flujo termine; si ya no se encuentra, finalizó
		for (int i = 0; i < 10; i++) {
			// Sleeping before each lookup caps the wait at about 10 × 100 ms = 1 s plus lookup
			// time.
			Thread.sleep(100);
			final BPMProcessor auxProcess = BPMProcessor
					.findProcessInstanceById(process.getPid());
			if (auxProcess == null) {
				return pDetail;
			} else {
				LOGGER.info(auxProcess.getActualMetadata());
			}
		}
		// Looked up again because the instance may have finished after the last poll, and end is
		// called only if it still exists; BPM032 is thrown either way.
		process = BPMProcessor.findProcessInstanceById(process.getPid());
		if (process != null) {
			process.end();
		}
		throw new TorravioException("BPM032",
				"NO FINALIZÓ EL FLUJO DE SEGURIDAD EN EL TIEMPO ESTIMADO");
	}

	/**
	 * The login step returns the detail without starting any flow.
	 */
	@Override
	public Detail loginProcess(final Detail pDetail) {
		return pDetail;
	}

}
