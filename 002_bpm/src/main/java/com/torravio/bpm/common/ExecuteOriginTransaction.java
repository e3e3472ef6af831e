/*
 * Prepares a detail to run as the original request. It merges in fields from the auth detail,
 * clears response and user fields, and registers the detail as the request origin with an event
 * marker. It then flags the flow end.
 */
package com.torravio.bpm.common;

import com.torravio.common.RequestData;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

public class ExecuteOriginTransaction extends AbstractFitSend {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail, Detail pAuth) throws Exception {
        pDetail = copyControlFields(pAuth, pDetail);
        for (Field f : pDetail.getFields()) {
            // Clears RESPONSE, _AUT_ESTADO and every field starting with _USER_, since indexOf ==
            // 0 is a prefix test.
            if (f.getName().compareTo("RESPONSE") == 0 || f.getName().indexOf("_USER_") == 0 || f.getName().compareTo("_AUT_ESTADO") == 0) {
                f.setValue(null);
            }
        }
        RequestData.setOrigin(pDetail);
        RequestData.getOrigin().findFieldByNameCreate("__EVENT__").setValue("com.torravio.bpm.common.ExecuteOriginTransaction");
        pDetail.findFieldByNameCreate("_BPMEND").setValue("1");
        return pDetail;
    }

    private Detail copyControlFields(Detail pAuth, Detail pDetail) {
        for (Field f : pAuth.getFields()) {
            if (pDetail.findFieldByName(f.getName()) == null) {
                pDetail.findFieldByNameCreate(f.getName()).setValue(f.getValue());
            }
        }
        return pDetail;
    }
}
