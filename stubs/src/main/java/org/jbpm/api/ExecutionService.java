/*
 * Sustituto (stand-in) de la API de jBPM 4, que ningun repositorio publica:
 * solo los miembros que usa el proyecto.
 */
package org.jbpm.api;

import java.util.Map;
import java.util.Set;

public interface ExecutionService {

	ProcessInstance startProcessInstanceByKey(String pKey, Map<String, ?> pVariables);

	ProcessInstance findProcessInstanceById(String pId);

	Set<String> getVariableNames(String pId);

	Object getVariable(String pId, String pName);

	void setVariable(String pId, String pName, Object pValue);

	void signalExecutionById(String pId);

	void signalExecutionById(String pId, String pSignal);

	void endProcessInstance(String pId, String pState);

	void deleteProcessInstance(String pId);
}
