/*
 * Keeps one Hibernate Session per thread in a ThreadLocal, replacing it with a new one from
 * HbSession when it is absent or closed, and routes transaction control and entity access through
 * it. A commit needs a prior beginTransaction on the same session; closeSession empties the slot
 * so the next use opens a fresh session.
 */
package com.torravio.common;

import com.torravio.common.conectivity.HbSession;

import java.io.Serializable;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Sesion de Hibernate del hilo actual, abierta en su primer uso.
 */
public final class Helper {

	private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

	private Helper() {
	}

	public static Session getSession() {
		Session session = SESSION.get();
		if (session == null || !session.isOpen()) {
			session = HbSession.getInstance().getSession();
			SESSION.set(session);
		}
		return session;
	}

	public static void setSession(Session pSession) {
		SESSION.set(pSession);
	}

	public static void beginTransaction() {
		getSession().beginTransaction();
	}

	public static void commitTransaction() {
		getSession().getTransaction().commit();
	}

	public static void rollbackTransaction() {
		Transaction transaction = getSession().getTransaction();
		// Skips the rollback when the transaction is not active, for example after it was
		// committed.
		if (transaction.isActive()) {
			transaction.rollback();
		}
	}

	public static boolean isCommitted() {
		return getSession().getTransaction().wasCommitted();
	}

	public static boolean isRolledBack() {
		return getSession().getTransaction().wasRolledBack();
	}

	public static void closeSession() {
		Session session = SESSION.get();
		// The slot is removed before closing, so the thread does not keep a closed session even if
		// close throws.
		SESSION.remove();
		if (session != null && session.isOpen()) {
			session.close();
		}
	}

	public static Object getBean(Class<?> pClass, Object pId) throws Exception {
		return getSession().get(pClass, (Serializable) pId);
	}

	public static void update(Object pBean) {
		getSession().update(pBean);
	}

	public static void saveOrUpdate(Object pBean) {
		getSession().saveOrUpdate(pBean);
	}
}
