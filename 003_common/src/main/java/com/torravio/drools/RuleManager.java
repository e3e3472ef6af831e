/*
 * Reads the whole stream as UTF-8 text and compiles it with KieHelper as the resource type named
 * by the RuleTypes constant, opening one session at construction. evalRules inserts a fact, fires
 * the rules and disposes that session, so an instance serves a single evaluation.
 */
package com.torravio.drools;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.internal.utils.KieHelper;

/**
 * Compila un juego de reglas de Drools y lo evalua sobre un hecho.
 */
public class RuleManager {

	private final KieSession session;

	public RuleManager(InputStream pRules, RuleTypes pType) throws Exception {
		String rules = IOUtils.toString(pRules, "UTF-8");
		this.session = new KieHelper().addContent(rules, ResourceType.getResourceType(pType.name())).build()
				.newKieSession();
	}

	public void evalRules(Object pFact) {
		try {
			session.insert(pFact);
			session.fireAllRules();
		} finally {
			session.dispose();
		}
	}
}
