/*
 * Sets one named field to the same value on both the request origin and the given detail, creating
 * it where missing, then logs the detail.
 */
package com.torravio.bpm.common;

import com.torravio.common.RequestData;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;

public class FieldFiller extends AbstractFitSend {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail,String pName,Object pValue) throws Exception {
    	RequestData.getOrigin().findFieldByNameCreate(pName).setValue(pValue);
    	pDetail.findFieldByNameCreate(pName).setValue(pValue);
    	TorravioLogger.getLogger().info(pDetail.toErrorXml());
        return pDetail;
    }
}
