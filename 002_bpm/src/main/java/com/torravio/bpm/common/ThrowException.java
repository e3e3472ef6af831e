/*
 * Raises a TorravioException with the given code and message, letting a flow step fail on purpose.
 */
package com.torravio.bpm.common;

import com.torravio.common.exception.TorravioException;

public class ThrowException extends AbstractFitSend {

	private static final long serialVersionUID = 1L;

	public void execute(String pCode, String pMessage) throws Exception {
        throw new TorravioException(pCode, pMessage);
    }
}
