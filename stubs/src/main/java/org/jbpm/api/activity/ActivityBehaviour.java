/*
 * Sustituto (stand-in) de la API de jBPM 4, que ningun repositorio publica:
 * solo los miembros que usa el proyecto.
 */
package org.jbpm.api.activity;

import java.io.Serializable;

public interface ActivityBehaviour extends Serializable {

	void execute(ActivityExecution pExecution) throws Exception;
}
