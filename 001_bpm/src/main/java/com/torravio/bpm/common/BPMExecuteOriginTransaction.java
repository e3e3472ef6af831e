package com.torravio.bpm.common;

import com.torravio.dto.management.Detail;

/**
 * Evento que deja {@link ExecuteOriginTransaction}: ejecuta la transaccion de
 * origen tal como quedo en el detalle.
 */
public class BPMExecuteOriginTransaction extends AbstractBpmProcess {

	@Override
	public Detail execute(Detail pDetail) throws Exception {
		return send(pDetail);
	}
}
