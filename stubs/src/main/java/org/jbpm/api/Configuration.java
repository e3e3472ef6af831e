/*
 * Sustituto (stand-in) de la API de jBPM 4, que ningun repositorio publica.
 * El archivo de configuracion es una configuracion de Hibernate de la base del
 * motor; por omision jbpm.hibernate.cfg.xml del classpath.
 */
package org.jbpm.api;

import java.io.File;

public class Configuration {

	private static ProcessEngine processEngine;

	private File file;

	public Configuration setFile(File pFile) {
		this.file = pFile;
		return this;
	}

	public ProcessEngine buildProcessEngine() {
		org.hibernate.cfg.Configuration cfg = new org.hibernate.cfg.Configuration();
		cfg = file == null ? cfg.configure("/jbpm.hibernate.cfg.xml") : cfg.configure(file);
		return new JpdlEngine(cfg.buildSessionFactory());
	}

	public static synchronized ProcessEngine getProcessEngine() {
		if (processEngine == null) {
			processEngine = new Configuration().buildProcessEngine();
		}
		return processEngine;
	}
}
