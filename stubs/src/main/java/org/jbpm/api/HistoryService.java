/*
 * Sustituto (stand-in) de la API de jBPM 4, que ningun repositorio publica:
 * solo los miembros que usa el proyecto.
 */
package org.jbpm.api;

public interface HistoryService {
}
