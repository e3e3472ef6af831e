/*
 * Sustituto (stand-in) de la API de jBPM 4, que ningun repositorio publica:
 * solo los miembros que usa el proyecto.
 */
package org.jbpm.api.activity;

public interface ActivityExecution {

	String getActivityName();

	Object getVariable(String pName);
}
