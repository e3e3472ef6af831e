/*
 * Starts a request by storing the detail as the session request data and giving it a success
 * response marked committable. It then opens a database session and begins the transaction that
 * CommitTransaction later ends.
 */
package com.torravio.bpm.common;

import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.ExceptionHandler;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;

import java.io.Serializable;

public class InitTransaction implements Serializable {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail) throws Exception {
        try {
            TorravioLogger.getLogger().debug("Inicia el proceso de la Transaccion " + pDetail.getMessageId() + " " + pDetail.getSubsystem() + "/" + pDetail.getTransaction());
            RequestData.setSession(pDetail);
            GeneralResponse gr = new GeneralResponse("0");
            gr.setCommitable(true);
            pDetail.setResponse(gr);
            Helper.setSession(HbSession.getInstance().getSession());
            Helper.beginTransaction();
        } catch (Exception e) {
            ExceptionHandler eh = new ExceptionHandler(e, pDetail.getLanguage());
            pDetail.setResponse(eh.manage());
        }
        
        return pDetail;
    }

 }
