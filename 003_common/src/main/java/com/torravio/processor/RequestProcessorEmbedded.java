/*
 * Runs each command configured for subsystem.transaction.version in order, each receiving the
 * detail the previous one returned; classes are loaded by name and built with their no-argument
 * constructor. Success sets a commitable response with code "0", while any Exception becomes the
 * ExceptionHandler response. Only the outermost call, which finds no origin in RequestData,
 * publishes the detail there and, on failure, rolls back and closes the thread's session.
 */
package com.torravio.processor;

import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.ExceptionHandler;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;
import com.torravio.processor.query.QueryCommand;

import org.apache.commons.configuration.Configuration;

/**
 * Ejecuta los comandos que processor.properties configura para la transaccion
 * del detalle: subsistema.transaccion.version = clase[:parametro], ...
 */
public class RequestProcessorEmbedded {

	private static final Configuration CONFIG = PropertiesHandler.getConfig("processor");

	private Detail detail;

	public RequestProcessorEmbedded(Detail pDetail) {
		this.detail = pDetail;
	}

	public Detail process() {
		boolean outer = RequestData.getOrigin() == null;
		if (outer) {
			RequestData.setSession(detail);
			RequestData.setOrigin(detail);
		}
		// Null parts print as "null", so a detail without a version looks up a key ending in
		// ".null" and fails as not configured.
		String transaction = detail.getSubsystem() + "." + detail.getTransaction() + "." + detail.getVersion();
		try {
			String[] commands = CONFIG.getStringArray(transaction);
			if (commands.length == 0) {
				throw new TorravioException("GEN002", "TRANSACCION {0} NO CONFIGURADA", new Object[] { transaction });
			}
			for (String command : commands) {
				// Splits at the first colon only, so "a.B:x:y" gives class a.B and parameter
				// "x:y"; without a colon the parameter is null.
				String[] data = command.split(":", 2);
				Command cmd = (Command) Class.forName(data[0].trim()).getDeclaredConstructor().newInstance();
				cmd.setParameter(data.length > 1 ? data[1].trim() : null);
				// A Command that is neither a QueryCommand nor a MaintenanceCommand fails here
				// with ClassCastException and ends with an error response.
				if (cmd instanceof QueryCommand) {
					detail = ((QueryCommand) cmd).execute(detail);
				} else {
					detail = ((MaintenanceCommand) cmd).executeNormal(detail);
				}
			}
			GeneralResponse response = new GeneralResponse("0", "TRANSACCION " + transaction + " REALIZADA");
			response.setCommitable(true);
			detail.setResponse(response);
		} catch (Exception e) {
			TorravioLogger.getLogger().warn("Error en la transaccion " + transaction, e);
			detail.setResponse(new ExceptionHandler(e, detail.getLanguage()).manage());
			if (outer) {
				Helper.rollbackTransaction();
				Helper.closeSession();
			}
		} finally {
			if (outer) {
				RequestData.setSession(null);
				RequestData.setOrigin(null);
			}
		}
		return detail;
	}
}
