/*
 * Resends the detail as a MAN request to the given subsystem, transaction and version. Session id,
 * terminal and user come from the current request data, and response and user fields are cleared
 * before sending. Any failure is logged as a warning and rethrown unchanged.
 */
package com.torravio.bpm.common;

import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

public class ExecuteTransactionCancel extends AbstractFitSend {

	public Detail execute(Detail pDetail, String pSubsystem, String pTransaction, String pVersion) throws Exception {
        TorravioLogger.getLogger().debug("INICIA " + pDetail.toErrorXml());
        try {
            setDetailHeader(pDetail, pSubsystem, pTransaction, pVersion);
            pDetail = send(pDetail);
            TorravioLogger.getLogger().debug("FINALIZADO " + pDetail.toErrorXml());
            } catch (TorravioException e) {
            TorravioLogger.getLogger().warn(e,e);
            throw e;
        } catch (Exception e) {
            TorravioLogger.getLogger().warn(e,e);
            throw e;
        }

        return pDetail;
    }

    private void setDetailHeader(Detail pDetail, String pSubsystem, String pTransaction, String pVersion) throws Exception {
        pDetail.setSubsystem(pSubsystem);
        pDetail.setTransaction(pTransaction);
        pDetail.setVersion(pVersion);
        // RequestData.getDetail must already be set for this request, because its session,
        // terminal and user are copied.
        pDetail.setSessionid(RequestData.getDetail().getSessionid());
        pDetail.setTerminal(RequestData.getDetail().getTerminal());
        pDetail.setUser(RequestData.getDetail().getUser());
        pDetail.setType("MAN");
        for (Field f : pDetail.getFields()) {
            if (f.getName().compareTo("RESPONSE") == 0 || f.getName().indexOf("_USER_") == 0 || f.getName().compareTo("_AUT_ESTADO") == 0) {
                f.setValue(null);
            }
        }
    }
}
