/*
 * Logs, at warn level, the name of the activity being run and then that execution's "detail"
 * process variable.
 */
package com.torravio.bpm.custom;

import com.torravio.common.logger.TorravioLogger;

import org.jbpm.api.activity.ActivityBehaviour;
import org.jbpm.api.activity.ActivityExecution;

public class C1 implements ActivityBehaviour {

	private static final long serialVersionUID = 1L;
	@Override
	public void execute(ActivityExecution execution) throws Exception {
		// The name is written first, so each detail entry follows the activity it came from.
		TorravioLogger.getLogger().warn(execution.getActivityName());
		TorravioLogger.getLogger().warn(execution.getVariable("detail"));
	}

}
