/*
 * Maintenance command that runs the process flow named by its parameter over the detail and
 * returns the result, for both normal and reverse execution.
 */
package com.torravio.bpm.command;

import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

@SuppressWarnings("deprecation")
public class BPMCommandMan extends MaintenanceCommand {

	private static final long serialVersionUID = 1L;

	public Detail executeNormal(Detail pDetail) throws Exception {
		return BPMHelper.getInstance().execute(pDetail, getParameter());
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {

		// Reversal starts the same flow as normal execution.
		return BPMHelper.getInstance().execute(pDetail, getParameter());

	}
}
