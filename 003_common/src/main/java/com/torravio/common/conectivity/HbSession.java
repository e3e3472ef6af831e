/*
 * Lazily creates one process-wide instance, which builds its SessionFactory from the default
 * Hibernate configuration when it is constructed. getSession opens a new session on each call, and
 * the caller must close it.
 */
package com.torravio.common.conectivity;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Fabrica de sesiones de Hibernate sobre hibernate.cfg.xml.
 */
public final class HbSession {

	private static HbSession instance;

	private final SessionFactory sessionFactory = new Configuration().configure().buildSessionFactory();

	private HbSession() {
	}

	public static synchronized HbSession getInstance() {
		if (instance == null) {
			instance = new HbSession();
		}
		return instance;
	}

	public Session getSession() {
		return sessionFactory.openSession();
	}
}
