/*
 * Command that RequestProcessorEmbedded runs through execute, passing the returned Detail on to
 * the next command.
 */
package com.torravio.processor.query;

import com.torravio.dto.management.Detail;
import com.torravio.processor.Command;

public abstract class QueryCommand extends Command {

	private static final long serialVersionUID = 1L;

	public abstract Detail execute(Detail pDetail) throws Exception;
}
