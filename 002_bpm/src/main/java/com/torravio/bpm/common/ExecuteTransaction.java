/*
 * Stores the subsystem, transaction and version to run next as event fields on the request origin,
 * then flags the flow end; nothing is sent here.
 */
package com.torravio.bpm.common;

import com.torravio.common.RequestData;
import com.torravio.dto.management.Detail;

public class ExecuteTransaction extends AbstractFitSend {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail, String pSubsystem, String pTransaction, String pVersion) throws Exception {
        // The detail becomes the origin only when none is set, so an existing origin receives the
        // fields.
        if (RequestData.getOrigin() == null) {
            RequestData.setOrigin(pDetail);
        }
        RequestData.getOrigin().findFieldByNameCreate("__EVENT__").setValue("com.torravio.bpm.common.ExecuteTransaction");
        RequestData.getOrigin().findFieldByNameCreate("__EVENT_SUBSYSTEM__").setValue(pSubsystem);
        RequestData.getOrigin().findFieldByNameCreate("__EVENT_TRANSACTION__").setValue(pTransaction);
        RequestData.getOrigin().findFieldByNameCreate("__EVENT_VERSION__").setValue(pVersion);
        pDetail.findFieldByNameCreate("_BPMEND").setValue("1");
        return pDetail;
    }
}
