/*
 * Sustituto (stand-in) de jBPM 4: motor que interpreta jPDL (start, state, java,
 * custom, sub-process, end y transiciones con nombre). El proceso de clave K es
 * el recurso K.jpdl.xml del classpath, con su imagen K.png; se despliega en
 * JBPM4_LOB la primera vez que se usa. Cada instancia que espera es una fila de
 * JBPM4_EXECUTION; la que llega a un fin o se termina se borra.
 */
package org.jbpm.api;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.type.StandardBasicTypes;
import org.jbpm.api.activity.ActivityBehaviour;
import org.jbpm.api.model.ActivityCoordinates;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class JpdlEngine implements ProcessEngine, RepositoryService, ExecutionService, TaskService, HistoryService,
		ManagementService {

	private static final Map<String, JpdlProcess> PROCESSES = new ConcurrentHashMap<String, JpdlProcess>();

	/**
	 * Running instances and their variables live only in this map. Rows written to JBPM4_EXECUTION
	 * are never read back, so a restart loses every waiting instance, whereas jBPM 4 loads
	 * executions and variables from its database.
	 */
	private static final Map<String, JpdlExecution> INSTANCES = new ConcurrentHashMap<String, JpdlExecution>();

	private final SessionFactory sessionFactory;

	JpdlEngine(SessionFactory pSessionFactory) {
		this.sessionFactory = pSessionFactory;
		sql(false, "CREATE TABLE IF NOT EXISTS JBPM4_EXECUTION (ID_ VARCHAR(255) PRIMARY KEY, INSTANCE_ VARCHAR(255), "
				+ "ACTIVITYNAME_ VARCHAR(255), STATE_ VARCHAR(255), SUBPROCINST_ VARCHAR(255), PARENT_IDX_ INTEGER)");
		sql(false, "CREATE TABLE IF NOT EXISTS JBPM4_LOB (DEPLOYMENT_ VARCHAR(255), NAME_ VARCHAR(255), BLOB_VALUE_ BLOB)");
		sql(false, "CREATE SEQUENCE IF NOT EXISTS JBPM4_SEQ");
	}

	/**
	 * Each statement runs in its own session and commits at once, so a failure after a deploy
	 * insert keeps the earlier rows. jBPM 4 runs each service call in one transaction.
	 */
	private Object sql(boolean pQuery, String pSql, Object... pParameters) {
		Session session = sessionFactory.openSession();
		try {
			session.beginTransaction();
			SQLQuery query = session.createSQLQuery(pSql);
			for (int i = 0; i < pParameters.length; i++) {
				query.setParameter(i, pParameters[i],
						pParameters[i] instanceof byte[] ? StandardBasicTypes.BINARY : StandardBasicTypes.STRING);
			}
			Object result = pQuery ? query.uniqueResult() : query.executeUpdate();
			session.getTransaction().commit();
			return result;
		} finally {
			session.close();
		}
	}

	private String nextId() {
		return String.valueOf(sql(true, "SELECT NEXT VALUE FOR JBPM4_SEQ"));
	}

	private static byte[] resource(String pName) throws Exception {
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(pName)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	private synchronized JpdlProcess deploy(String pKey) throws Exception {
		JpdlProcess process = PROCESSES.get(pKey);
		if (process == null) {
			byte[] jpdl = resource(pKey + ".jpdl.xml");
			if (jpdl == null) {
				throw new IllegalArgumentException("No existe el proceso " + pKey);
			}
			process = new JpdlProcess(pKey, nextId(), jpdl);
			String insert = "INSERT INTO JBPM4_LOB (DEPLOYMENT_, NAME_, BLOB_VALUE_) VALUES (?, ?, ?)";
			sql(false, insert, process.getDeploymentId(), pKey + ".jpdl.xml", jpdl);
			byte[] image = resource(process.getImageResourceName());
			if (image != null) {
				sql(false, insert, process.getDeploymentId(), process.getImageResourceName(), image);
			}
			PROCESSES.put(pKey, process);
		}
		return process;
	}

	private JpdlProcess definition(String pId) {
		for (JpdlProcess process : PROCESSES.values()) {
			if (process.id.equals(pId)) {
				return process;
			}
		}
		return null;
	}

	private JpdlExecution execution(String pId) {
		JpdlExecution execution = INSTANCES.get(pId);
		if (execution == null) {
			throw new IllegalArgumentException("No existe la ejecucion " + pId);
		}
		return execution;
	}

	private void save(JpdlExecution pExecution) {
		sql(false, "MERGE INTO JBPM4_EXECUTION (ID_, INSTANCE_, ACTIVITYNAME_, STATE_, SUBPROCINST_) KEY (ID_) "
				+ "VALUES (?, ?, ?, 'active-root', ?)", pExecution.id, pExecution.id, pExecution.getActivityName(),
				pExecution.sub == null ? null : pExecution.sub.id);
	}

	private void remove(JpdlExecution pExecution) {
		if (pExecution.sub != null) {
			remove(pExecution.sub);
		}
		INSTANCES.remove(pExecution.id);
		sql(false, "DELETE FROM JBPM4_EXECUTION WHERE ID_ = ?", pExecution.id);
	}

	private static RuntimeException unchecked(Throwable pError) {
		if (pError instanceof InvocationTargetException) {
			return unchecked(pError.getCause());
		}
		return pError instanceof RuntimeException ? (RuntimeException) pError
				: new IllegalStateException(pError.getMessage(), pError);
	}

	private JpdlExecution start(String pKey, Map<String, ?> pVariables, JpdlExecution pParent) {
		JpdlExecution execution;
		try {
			JpdlProcess process = deploy(pKey);
			execution = new JpdlExecution(pKey + "." + nextId(), process, pVariables, pParent);
			INSTANCES.put(execution.id, execution);
			execution.activity = process.start;
		} catch (Exception e) {
			throw unchecked(e);
		}
		try {
			proceed(execution, execution.activity);
		} catch (Exception e) {
			remove(execution);
			throw unchecked(e);
		}
		return execution;
	}

	/**
	 * Ejecuta desde la actividad dada hasta un estado de espera o un fin.
	 */
	private void proceed(JpdlExecution pExecution, Element pActivity) throws Exception {
		for (Element activity = pActivity;; activity = pExecution.process.next(activity, null)) {
			pExecution.activity = activity;
			String type = activity.getTagName();
			if ("state".equals(type)) {
				save(pExecution);
				return;
			} else if (type.startsWith("end")) {
				remove(pExecution);
				JpdlExecution parent = pExecution.parent;
				if (parent != null && parent.sub == pExecution) {
					parent.sub = null;
					proceed(parent, parent.process.next(parent.activity, null));
				}
				return;
			} else if ("sub-process".equals(type)) {
				JpdlExecution sub = start(activity.getAttribute("sub-process-key"), pExecution.variables, pExecution);
				if (INSTANCES.containsKey(sub.id)) {
					pExecution.sub = sub;
					save(pExecution);
					return;
				}
			} else if ("java".equals(type)) {
				invoke(pExecution, activity);
			} else if ("custom".equals(type)) {
				((ActivityBehaviour) Class.forName(activity.getAttribute("class")).getDeclaredConstructor()
						.newInstance()).execute(pExecution);
			}
		}
	}

	/**
	 * Actividad java: llama al metodo con los argumentos string y #{variable}.
	 */
	private void invoke(JpdlExecution pExecution, Element pActivity) throws Exception {
		NodeList arguments = pActivity.getElementsByTagName("arg");
		Object[] values = new Object[arguments.getLength()];
		for (int i = 0; i < values.length; i++) {
			Element value = (Element) ((Element) arguments.item(i)).getElementsByTagName("*").item(0);
			String expr = value.getAttribute("expr");
			values[i] = "string".equals(value.getTagName()) ? value.getAttribute("value")
					: pExecution.getVariable(expr.substring(2, expr.length() - 1));
		}
		Object target = Class.forName(pActivity.getAttribute("class")).getDeclaredConstructor().newInstance();
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(pActivity.getAttribute("method")) && fits(method.getParameterTypes(), values)) {
				Object result;
				try {
					result = method.invoke(target, values);
				} catch (InvocationTargetException e) {
					throw unchecked(e);
				}
				if (pActivity.hasAttribute("var")) {
					pExecution.variables.put(pActivity.getAttribute("var"), result);
				}
				return;
			}
		}
		throw new IllegalStateException("No existe el metodo " + pActivity.getAttribute("method") + " para "
				+ values.length + " argumentos en " + target.getClass());
	}

	private static boolean fits(Class<?>[] pTypes, Object[] pValues) {
		if (pTypes.length != pValues.length) {
			return false;
		}
		for (int i = 0; i < pTypes.length; i++) {
			if (pValues[i] != null && !pTypes[i].isInstance(pValues[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ProcessInstance startProcessInstanceByKey(String pKey, Map<String, ?> pVariables) {
		return start(pKey, pVariables, null);
	}

	@Override
	public ProcessInstance findProcessInstanceById(String pId) {
		return pId == null ? null : INSTANCES.get(pId);
	}

	@Override
	public Set<String> getVariableNames(String pId) {
		return new HashSet<String>(execution(pId).variables.keySet());
	}

	@Override
	public Object getVariable(String pId, String pName) {
		return execution(pId).getVariable(pName);
	}

	@Override
	public void setVariable(String pId, String pName, Object pValue) {
		execution(pId).variables.put(pName, pValue);
	}

	@Override
	public void signalExecutionById(String pId) {
		signalExecutionById(pId, null);
	}

	@Override
	public void signalExecutionById(String pId, String pSignal) {
		JpdlExecution execution = execution(pId);
		try {
			proceed(execution, execution.process.next(execution.activity, pSignal));
		} catch (Exception e) {
			throw unchecked(e);
		}
	}

	/**
	 * Termina la instancia con cualquier estado: se borra con sus subprocesos.
	 */
	@Override
	public void endProcessInstance(String pId, String pState) {
		// pState is ignored here and the instance is deleted, whereas jBPM 4 ends the instance
		// with that state.
		remove(execution(pId));
	}

	@Override
	public void deleteProcessInstance(String pId) {
		remove(execution(pId));
	}

	@Override
	public ProcessDefinitionQuery createProcessDefinitionQuery() {
		return new ProcessDefinitionQuery() {
			private String id;

			@Override
			public ProcessDefinitionQuery processDefinitionId(String pId) {
				this.id = pId;
				return this;
			}

			@Override
			public ProcessDefinition uniqueResult() {
				return definition(id);
			}
		};
	}

	@Override
	public ActivityCoordinates getActivityCoordinates(String pProcessDefinitionId, String pActivityName) {
		return definition(pProcessDefinitionId).coordinates(pActivityName);
	}

	@Override
	public RepositoryService getRepositoryService() {
		return this;
	}

	@Override
	public ExecutionService getExecutionService() {
		return this;
	}

	@Override
	public TaskService getTaskService() {
		return this;
	}

	@Override
	public HistoryService getHistoryService() {
		return this;
	}

	@Override
	public ManagementService getManagementService() {
		return this;
	}

	@Override
	public <T> T get(Class<T> pType) {
		// Only the session factory can be retrieved, and any other type gives null; jBPM 4 looks
		// the type up among the objects of its configuration.
		return pType.isInstance(sessionFactory) ? pType.cast(sessionFactory) : null;
	}
}
