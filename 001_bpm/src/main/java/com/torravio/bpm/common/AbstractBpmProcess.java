/*
 * Base for BPM flow steps: subclasses implement execute, build requests from an existing Detail
 * with prepareDetail, and run them through the embedded request processor with send, which records
 * the response as fields and raises non-success codes.
 */
package com.torravio.bpm.common;

import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.processor.RequestProcessorEmbedded;

import org.apache.log4j.Logger;
import org.hibernate.StaleStateException;

public abstract class AbstractBpmProcess {
	private static final Logger LOGGER = Logger
			.getLogger(AbstractBpmProcess.class);

	public abstract Detail execute(Detail pDetail) throws Exception;

	protected Detail send(Detail pDetail) throws Exception {
		try {
			LOGGER.debug("Ejecutando comandos del FLUJO BPM...");
			// Marks the request as coming from a BPM flow while it is processed
			pDetail.findFieldByNameCreate("__BPM__").setValue("1");
			RequestProcessorEmbedded rpe = new RequestProcessorEmbedded(pDetail);
			// The processor returns a new Detail that replaces the argument, so the later field
			// writes go on that result.
			pDetail = rpe.process();
			pDetail.findFieldByNameCreate("__BPM__").setValue("0");
			pDetail.findFieldByNameCreate("_BPM_FIT_RES").setValue(
					pDetail.getResponse());
			pDetail.findFieldByNameCreate("_BPM_FIT_STACK").setValue(
					pDetail.getResponse().getStackTrace());
			LOGGER.debug("Fin de ejecucion de comandos del FLUJO BPM");
			// Only code "0" passes; any other code, including null, becomes a TorravioException.
			if (!"0".equals(pDetail.getResponse().getCode())) {
				Exception e = new Exception(pDetail.getResponse()
						.getStackTrace());
				throw new TorravioException(pDetail.getResponse().getCode(),
						pDetail.getResponse().getUserMessage(), e);
			}
			return pDetail;
		} catch (StaleStateException e) {
			TorravioLogger.getLogger().error(e, e);
			throw new TorravioException("FIT070",
					"INGRESO INCONSISTENTE DE DATOS", e);
		}
	}

	protected Detail prepareDetail(Detail pDetailReference, String pType,
			String pSubsistem, String pTransaction, String pVersion)
			throws Exception {
		Detail det = new Detail();
		pDetailReference.copy(det);
		// Blank message id and null response make the copy a fresh request.
		det.setMessageId("");
		det.setType(pType);
		det.setSubsystem(pSubsistem);
		det.setTransaction(pTransaction);
		det.setVersion(pVersion);
		det.setResponse(null);
		// Adds reference fields the copy lacks by name; existing ones keep their copied values.
		for (Field f : pDetailReference.getFields()) {
			if (det.findFieldByName(f.getName()) == null) {
				det.findFieldByNameCreate(f.getName()).setValue(f.getValue());
			}
		}
		return det;
	}
}
