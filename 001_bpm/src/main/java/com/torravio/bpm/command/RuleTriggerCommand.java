/*
 * Both fields are looked up without being created, so a missing one yields null and fails the
 * call. The _TRN value must be a Detail, and the input detail is returned as is.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.common.RuleTrigger;
import com.torravio.dto.management.Detail;
import com.torravio.processor.query.QueryCommand;

/**
 * Transaccion 01/8004: evalua la regla CREGLABPM sobre el detalle de _TRN.
 */
public class RuleTriggerCommand extends QueryCommand {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail) throws Exception {
		new RuleTrigger().executeRule((Detail) pDetail.findFieldByName("_TRN").getValue(),
				pDetail.findFieldByName("CREGLABPM").getStringValue());
		return pDetail;
	}
}
