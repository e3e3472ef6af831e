package com.torravio.bpm.common;

import com.torravio.bpm.command.BPMHelper;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;

/**
 * Evento que deja {@link Notify}: registra el estado del flujo notificado,
 * nombrado en BPMInstanceName.
 */
public class BPMNotify extends AbstractBpmProcess {

	@Override
	public Detail execute(Detail pDetail) throws Exception {
		Helper.beginTransaction();
		BPMHelper.getInstance().updateStatus(pDetail.findFieldByNameCreate("BPMInstanceName").getStringValue());
		Helper.commitTransaction();
		return pDetail;
	}
}
