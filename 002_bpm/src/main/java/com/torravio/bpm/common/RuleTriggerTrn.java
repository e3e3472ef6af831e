/*
 * Evaluates a named rule by embedding the detail as _TRN in a request for a fixed transaction,
 * sending it, and taking the possibly changed detail back.
 */
package com.torravio.bpm.common;

import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

public class RuleTriggerTrn extends AbstractFitSend {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail, String pRule) throws Exception {
		Detail det = prepareDetail(pDetail, "CON", "01", "8004", "01");
		String lastUser = null;
		for (Field f : pDetail.getFields()) {
			// Clears every field with the _USER_NOTIFY prefix, keeping the exact _USER_NOTIFY
			// value as lastUser.
			if (f.getName().indexOf("_USER_NOTIFY") == 0) {
				if (f.getName().compareTo("_USER_NOTIFY") == 0)
					lastUser = f.getStringValue();
				f.setValue(null);
			}
		}
		pDetail.findFieldByNameCreate("_LASTUSER_NOTIFY").setValue(lastUser);
		det.findFieldByNameCreate("_TRN").setValue(pDetail);
		det.findFieldByNameCreate("CREGLABPM").setValue(pRule);
		TorravioLogger.getLogger().debug(det.toErrorXml());
		det = send(det);
		pDetail = (Detail) det.findFieldByNameCreate("_TRN").getValue();
		Field f = pDetail.findFieldByNameCreate("_USER_NOTIFY");
		// Restores the saved user when the rule leaves none; for example, U1 before and empty
		// after gives U1 again.
		if (f.getValue() == null || f.getStringValue().compareTo("") == 0)
			f.setValue(pDetail.findFieldByNameCreate("_LASTUSER_NOTIFY").getValue());
		TorravioLogger.getLogger().debug(pDetail.toErrorXml());
		return pDetail;
	}

}
