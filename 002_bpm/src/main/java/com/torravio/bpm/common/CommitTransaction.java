/*
 * Ends the transaction held in Helper's session, which InitTransaction begins. It commits when the
 * response is committable, otherwise logs the stack trace and runs a raw rollback, and always
 * closes the session.
 */
package com.torravio.bpm.common;

import com.torravio.common.Helper;
import com.torravio.common.exception.ExceptionHandler;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;

import java.io.Serializable;

public class CommitTransaction implements Serializable {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail) throws Exception {
        try {
            if (pDetail.getResponse().isCommitable()) {
                Helper.commitTransaction();
            } else {
                TorravioLogger.getLogger().error(pDetail.getResponse().getStackTrace());
                Helper.getSession().createSQLQuery("rollback").executeUpdate();
            }
        } catch (Exception e) {
            TorravioLogger.getLogger().error(e);
            try {
                Helper.getSession().createSQLQuery("rollback").executeUpdate();
            } catch (Exception e1) {
                TorravioLogger.getLogger().error(e);
            }
            ExceptionHandler eh = new ExceptionHandler(e, pDetail.getLanguage());
            pDetail.setResponse(eh.manage());
        } finally {
            Helper.closeSession();
        }
        return pDetail;
    }

}
