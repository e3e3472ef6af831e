package com.torravio.bpm.common;

import com.torravio.dto.management.Detail;

/**
 * Evento que deja {@link ExecuteTransaction}: ejecuta la transaccion indicada
 * en __EVENT_SUBSYSTEM__, __EVENT_TRANSACTION__ y __EVENT_VERSION__.
 */
public class BPMExecuteTransaction extends AbstractBpmProcess {

	@Override
	public Detail execute(Detail pDetail) throws Exception {
		Detail det = prepareDetail(pDetail, pDetail.getType(),
				pDetail.findFieldByNameCreate("__EVENT_SUBSYSTEM__").getStringValue(),
				pDetail.findFieldByNameCreate("__EVENT_TRANSACTION__").getStringValue(),
				pDetail.findFieldByNameCreate("__EVENT_VERSION__").getStringValue());
		return send(det);
	}
}
