/*
 * Sustituto (stand-in) de jBPM 4: una instancia de proceso en ejecucion; sus
 * variables se guardan en memoria.
 */
package org.jbpm.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jbpm.api.activity.ActivityExecution;
import org.w3c.dom.Element;

/**
 * Variables live in a map copied at creation, and only one active activity name is reported,
 * whereas jBPM can report several concurrent ones.
 */
class JpdlExecution implements ProcessInstance, ActivityExecution {

	final String id;

	final JpdlProcess process;

	final JpdlExecution parent;

	final Map<String, Object> variables;

	Element activity;

	/** Instancia del subproceso que espera esta ejecucion. */
	JpdlExecution sub;

	JpdlExecution(String pId, JpdlProcess pProcess, Map<String, ?> pVariables, JpdlExecution pParent) {
		this.id = pId;
		this.process = pProcess;
		this.parent = pParent;
		this.variables = pVariables == null ? new HashMap<String, Object>() : new HashMap<String, Object>(pVariables);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getProcessDefinitionId() {
		return process.id;
	}

	@Override
	public Set<String> findActiveActivityNames() {
		return Collections.singleton(getActivityName());
	}

	@Override
	public String getActivityName() {
		return activity.getAttribute("name");
	}

	@Override
	public Object getVariable(String pName) {
		return variables.get(pName);
	}
}
