/*
 * Test command that inserts a TCOMPANIAUSUARIOS row through the current session and leaves the
 * commit to its caller; the reverse returns the detail unchanged.
 */
package com.torravio.bpm.command;

import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

/**
 * Transaccion de prueba que graba su subsistema y transaccion, sin confirmar.
 */
public class GrabarCommand extends MaintenanceCommand {

	private static final long serialVersionUID = 1L;

	@Override
	public Detail executeNormal(Detail pDetail) {
		// setString needs a String, so subsystem and transaction are concatenated into CUSUARIO,
		// while the company column always gets 99.
		Helper.getSession().createSQLQuery("INSERT INTO TCOMPANIAUSUARIOS (CUSUARIO, CPERSONA_COMPANIA) VALUES (?, 99)")
				.setString(0, pDetail.getSubsystem() + pDetail.getTransaction()).executeUpdate();
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) {
		return pDetail;
	}
}
