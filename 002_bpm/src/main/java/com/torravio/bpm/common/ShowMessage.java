/*
 * Writes the given message to the application log at info level, returning nothing.
 */
package com.torravio.bpm.common;

import com.torravio.common.logger.TorravioLogger;

public class ShowMessage extends AbstractFitSend {

	private static final long serialVersionUID = 1L;

	public void execute(String pMessage) throws Exception {
        TorravioLogger.getLogger().info(pMessage);
    }
}
