/*
 * Command with a forward and a reverse form. RequestProcessorEmbedded calls executeNormal for each
 * configured command that is not a QueryCommand.
 */
package com.torravio.processor.maintenance;

import com.torravio.dto.management.Detail;
import com.torravio.processor.Command;

public abstract class MaintenanceCommand extends Command {

	private static final long serialVersionUID = 1L;

	public abstract Detail executeNormal(Detail pDetail) throws Exception;

	public abstract Detail executeReverse(Detail pDetail) throws Exception;
}
