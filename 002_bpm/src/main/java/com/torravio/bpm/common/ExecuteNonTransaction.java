/*
 * Sends a Detail as a BPM call and commits the current transaction once the send returns. It keeps
 * an untouched clone of the input, stamps the request header and clears reply and user fields with
 * setDetailHeader, then calls send. processLoanForBack then inspects the clone and may issue a
 * second send. On a TorravioException the error code and message are stored in _BPM_FIT_RES before
 * rethrowing, and no commit happens on any failure.
 */
package com.torravio.bpm.common;

import com.torravio.common.Helper;
import com.torravio.common.MessageIdGenerator;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

public class ExecuteNonTransaction extends AbstractFitSend {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail, String pSubsystem, String pTransaction, String pVersion) throws Exception {
        TorravioLogger.getLogger().debug("INICIA " + pDetail.toErrorXml());
        // The clone is taken before pDetail is altered, so processLoanForBack reads
        // TAUTORIZACIONFLUJO as the caller passed it.
        Detail originalDetail = pDetail.cloneMe();
        try {
            setDetailHeader(pDetail, pSubsystem, pTransaction, pVersion);
            pDetail = send(pDetail);
            processLoanForBack(originalDetail);
            TorravioLogger.getLogger().debug("FINALIZADO " + pDetail.toErrorXml());
            // The commit comes only after both sends have returned, and a new transaction is begun
            // so the caller still runs inside one.
            Helper.commitTransaction();
            Helper.beginTransaction();
        } catch (TorravioException e) {
            TorravioLogger.getLogger().warn(e,e);
            GeneralResponse gr = new GeneralResponse(e.getCode(),e.getMessage());
            // This is written to whatever pDetail holds at the failure: the input if send threw,
            // or send's result if the follow-up threw.
            pDetail.findFieldByNameCreate("_BPM_FIT_RES").setValue(gr);
            throw e;
        } catch (Exception e) {
            TorravioLogger.getLogger().warn(e,e);
            throw e;
        }
        return pDetail;
    }

    private void setDetailHeader(Detail pDetail, String pSubsystem, String pTransaction, String pVersion) throws Exception {
        pDetail.setMessageId(MessageIdGenerator.getInstance().generateId("BPM"));
        pDetail.setSubsystem(pSubsystem);
        pDetail.setTransaction(pTransaction);
        pDetail.setVersion(pVersion);
        // Session, terminal and user come from the current request's Detail, not from pDetail.
        pDetail.setSessionid(RequestData.getDetail().getSessionid());
        pDetail.setTerminal(RequestData.getDetail().getTerminal());
        pDetail.setUser(RequestData.getDetail().getUser());
        pDetail.findFieldByNameCreate("__BPM_CALL_").setValue("1");
        for (Field f : pDetail.getFields()) {
            // indexOf == 0 means "starts with", so _USER_NOTIFY is cleared but X_USER_ is not;
            // RESPONSE and _AUT_ESTADO need an exact match.
            if (f.getName().compareTo("RESPONSE") == 0 || f.getName().indexOf("_USER_") == 0 || f.getName().compareTo("_AUT_ESTADO") == 0) {
                f.setValue(null);
            }
        }
    }

    private void processLoanForBack(Detail pDetail) throws Exception {
        Table t = pDetail.findTableByName("TAUTORIZACIONFLUJO");
        if (t == null) {
            return;
        }
        // Only the first record of the table is examined; an empty table is treated like a missing
        // one.
        Record record = t.getRecords().isEmpty() ? null : t.getRecords().iterator().next();
        if (record != null) {
            if (record.findFieldByName("TSUBSISTEMATRANSACCIONES+CSUBSISTEMA") == null) {
                return;
            }
            String subsystem= (String) record.findFieldByName("TSUBSISTEMATRANSACCIONES+CSUBSISTEMA").getValue();
            String transaction = (String) record.findFieldByName("TSUBSISTEMATRANSACCIONES+CTRANSACCION").getValue();
            // For example, a record with "06" and "2200" re-headers the clone as 05/7700/01 and
            // sends it again; any other pair sends nothing more.
            if (subsystem.compareTo("06") == 0 && transaction.compareTo("2200") == 0) {
                setDetailHeader(pDetail, "05", "7700", "01");
                pDetail.findFieldByNameCreate("SECUENCIASOLICITUD").setValue(1);
                pDetail.findFieldByNameCreate("CHECKBACKTOBCKARULES").setValue("1");
                // This result is only kept locally; execute still returns the first send's result.
                pDetail = send(pDetail);
            }
        }
    }
}
