/*
 * Query command that runs the process flow named by its parameter over the detail and returns the
 * result.
 */
package com.torravio.bpm.command;

import com.torravio.dto.management.Detail;
import com.torravio.processor.query.QueryCommand;

public class BPMCommand extends QueryCommand {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail) throws Exception {
		return BPMHelper.getInstance().execute(pDetail, getParameter());
	}
}
