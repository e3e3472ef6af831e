/*
 * Wraps one jBPM 4 process instance and reads or drives it through engine services that a static
 * block builds once and that every instance shares. Methods find the instance's active activities,
 * use SQL on the engine tables to step from an activity into the root execution of its subprocess,
 * and recurse into that subprocess to read variables, check notify users or deliver signals. The
 * diagram image and the cleanup of ended instances are read with plain SQL through sessions opened
 * from the engine's SessionFactory. Lookups and starts that fail with JDBCConnectionException
 * rebuild the engine once and retry.
 */
package com.torravio.bpm.client;

import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.exception.JDBCConnectionException;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.HistoryService;
import org.jbpm.api.ManagementService;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessDefinitionQuery;
import org.jbpm.api.ProcessEngine;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.RepositoryService;
import org.jbpm.api.TaskService;
import org.jbpm.api.model.ActivityCoordinates;

public class BPMProcessor {
	private static final Logger LOGGER = TorravioLogger.getLogger();
	private static final Configuration CONFIG = BPMProperties.getConfig();
	/**
	 * Static so all BPMProcessor objects use the same engine and services; init replaces all of
	 * them at once.
	 */
	private static ProcessEngine processEngine;
	private static RepositoryService repositoryService;
	private static ExecutionService executionService;
	private static TaskService taskService;
	private static HistoryService historyService;
	private static ManagementService managementService;

	static {
		init();
	}

	private static void init() {
		// Uses the file named by the fit.bpm.cfg property when it exists, otherwise the engine
		// from the default jBPM configuration.
		File file = new File(CONFIG.getString("fit.bpm.cfg", ""));
		if (file.exists()) {
			org.jbpm.api.Configuration cfg = new org.jbpm.api.Configuration();
			cfg.setFile(file);
			processEngine = cfg.buildProcessEngine();
		} else {
			processEngine = org.jbpm.api.Configuration.getProcessEngine();
		}
		repositoryService = processEngine.getRepositoryService();
		executionService = processEngine.getExecutionService();
		taskService = processEngine.getTaskService();
		historyService = processEngine.getHistoryService();
		managementService = processEngine.getManagementService();
	}

	public static BPMProcessor findProcessInstanceById(String id) {
		ProcessInstance processInstance = findProcessInstanceById_(id);
		// Returns null rather than throwing when the lookup finds nothing, unlike the deprecated
		// String constructor.
		if(processInstance==null)
			return null;
		else 
			return new BPMProcessor(processInstance);
	}

	public static BPMProcessor startProcessInstanceByKey(
			String processDefinitionKey, Map<String, Object> variables) {
		return new BPMProcessor(startProcessInstanceByKey_(
				processDefinitionKey, variables));
	}

	private static ProcessInstance findProcessInstanceById_(String id) {

		try {
			return executionService.findProcessInstanceById(id);
		} catch (JDBCConnectionException ex) {
			LOGGER.error("No se pudo conectar, reintentando???", ex);
			// Rebuilds the engine and all shared services, then retries once; a second failure
			// reaches the caller.
			init();
			return executionService.findProcessInstanceById(id);
		}
	}

	private static ProcessInstance startProcessInstanceByKey_(
			String processDefinitionKey, Map<String, Object> variables) {
		try {
			return executionService.startProcessInstanceByKey(
					processDefinitionKey, variables);
		} catch (JDBCConnectionException ex) {
			LOGGER.error("No se pudo conectar, reintentando???", ex);
			init();
			return executionService.startProcessInstanceByKey(
					processDefinitionKey, variables);
		}
	}

	private final ProcessInstance processInstance;

	public BPMProcessor(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public String getPid() {
		return processInstance.getId();
	}

	public Set<String> getVariableNames() {
		return executionService.getVariableNames(getPid());
	}

	public Object getVariable(String name) {
		return executionService.getVariable(getPid(), name);
	}

	public void setVariable(String name, Object object) {
		executionService.setVariable(getPid(), name, object);
	}
	/**
	 * Collects the subprocess ids found by findStatesMetaData, one per call, including null when
	 * an activity has none.
	 */
	private final List<String> pids = new ArrayList<String>();

	public List<String> getPids() {
		// Read-only view over the live list, so later findStatesMetaData calls show through it.
		return Collections.unmodifiableList(pids);
	}

	public List<String> findActualStates() {
		Set<String> names = processInstance.findActiveActivityNames();
		// Copies the active names in the set's iteration order; callers that take the first
		// element depend on that order.
		return new LinkedList<String>(names);
	}

	public String createImageBase64() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Buffers the whole diagram in memory before encoding it.
		createImage(baos);
		return Base64.encodeBase64String(baos.toByteArray());
	}

	public void createImage(OutputStream out) {
		Session session = openSession();
		ProcessDefinitionQuery pdq = repositoryService.createProcessDefinitionQuery();
		String id = getProcessInstance().getProcessDefinitionId();

		// The image is stored per deployment, so the process definition is resolved first to get
		// its deployment id and image resource name.
		ProcessDefinition pd = pdq.processDefinitionId(id).uniqueResult();
		LOGGER.debug("Consultando imagen para el flujo " + pd.getDeploymentId()
				+ " " + pd.getImageResourceName());
		SQLQuery query = session
				.createSQLQuery("SELECT BLOB_VALUE_ FROM JBPM4_LOB WHERE DEPLOYMENT_=?   AND NAME_ LIKE ?");
		query.setString(0, pd.getDeploymentId());
		query.setString(1, pd.getImageResourceName());
		Blob img = (Blob) query.uniqueResult();

		if (img != null) {
			try {
				InputStream in = img.getBinaryStream();
				IOUtils.copy(in, out);
				in.close();
			} catch (IOException ex) {
				throw new TorravioException(ex);
			} catch (SQLException ex) {
				throw new TorravioException(ex);
			}
		}
		session.close();
	}

	public String findExecutionId(String activityName) {
		Session session = openSession();

		SQLQuery query = session
				.createSQLQuery("SELECT b.ID_ "
						+ "FROM JBPM4_EXECUTION a, JBPM4_EXECUTION b "
						+ "WHERE a.ID_=? "
						+ "  AND a.SUBPROCINST_ IS NOT NULL "
						+ "  AND b.INSTANCE_=a.SUBPROCINST_  "
						+ "  AND b.PARENT_IDX_ IS NULL "
						+ "  AND a.ACTIVITYNAME_=?");
		query.setString(0, getPid());
		query.setString(1, activityName);
		Object res = query.uniqueResult();

		session.close();
		// Null when the activity has no subprocess; otherwise the root execution id, which also
		// serves as the subprocess instance id.
		return res == null ? null : String.valueOf(res);
	}

	public ActivityMetaData findStatesMetaData(String activityName) {

		String processDefinitionId = processInstance.getProcessDefinitionId();
		// Coordinates are read outside the try, so a failure there reaches the caller instead of
		// the fallback below.
		ActivityCoordinates coo = repositoryService.getActivityCoordinates(
				processDefinitionId, activityName);
		try {
			String subPID = findExecutionId(activityName);
			pids.add(subPID);
			LOGGER.info("Actividad " + activityName + ">>" + subPID);
			return new ActivityMetaData(activityName, subPID, coo.getX(),
					coo.getY(), coo.getHeight(), coo.getWidth());
		} catch (Exception e) {
			LOGGER.warn("No se pudo obtener por pid???",e);
			// Fallback when the subprocess lookup throws: metadata without a subprocess id, and
			// nothing is added to pids.
			return new ActivityMetaData(activityName, coo.getX(), coo.getY(),
					coo.getHeight(), coo.getWidth());
		}
	}

	
	/**
	 * Calls getSubVariablesActualFirst and back, going down one subprocess level per call. The
	 * variables of the deepest instance that still has some are returned; the map is empty when
	 * the activity has no subprocess.
	 */
	public Map<String, Object> getSubVariablesById(String pState) {
		Map<String, Object> m = new HashMap<String, Object>();
		
		String subId = findExecutionId(pState);
		if (subId != null) {
			BPMProcessor cli = BPMProcessor.findProcessInstanceById(subId);
			// A non-empty result comes from a deeper subprocess and takes priority over this
			// subprocess's own variables.
			m = cli.getSubVariablesActualFirst();
			if(!m.isEmpty())
				return m;
			for (String var : cli.getVariableNames()) {
				m.put(var, cli.getVariable(var));
			}
		} 
		return m;
	}
	
	public Map<String, Object> getSubVariablesActualFirst() {
		try {
			// Uses the first active activity only; an instance with none throws here and gets an
			// empty map.
			String state = findActualStates().iterator().next();
			return getSubVariablesById(state);
		} catch (Exception e) {
			LOGGER.warn(e,e);
			return new HashMap<String, Object>();
		}
	}

	public boolean getAuthorizer(String pState, String user) {
		try {
			Map<String, Object> m;
			// A null state means the first active activity, searched the same way as in
			// getSubVariablesActualFirst.
			if (pState == null)
				m = getSubVariablesActualFirst();
			else
				m = getSubVariablesById(pState);
			LOGGER.debug(m);
			if (m != null) {
				// Expects the variable "detail" to be a Detail; a value of another type throws,
				// and the catch below returns false.
				Detail det = (Detail) m.get("detail");
				if (det != null) {
					List<String> users = getUsersNotify(det);
					LOGGER.debug(users);
					// Exact, case-sensitive match. Example: a field "_USER_NOTIFY_1" with value
					// "u1" authorizes user "u1".
					for (String u : users)
						if (u.equals(user))
							return true;
				}
			}
			return false;
		} catch (Exception e) {
			LOGGER.error("Excepción desconocida",e);
			return false;
		}
	}

	private List<String> getUsersNotify(Detail pDetail) {
		List<String> users = new ArrayList<String>();
		for (Field f : pDetail.getFields())
			if (f.getName().indexOf("_USER_NOTIFY") == 0)
				users.add(f.getStringValue());
		return users;
	}

	public Map<String, Map<String, Object>> getSubVariables() {
		Map<String, Map<String, Object>> data = new HashMap<String, Map<String, Object>>();
		List<String> status = findActualStates();
		for (String state : status) {
			// One entry for each active activity, each holding the variables found by descending
			// from it.
			data.put(state, getSubVariablesById(state));
		}
		return data;
	}

	public List<ActivityMetaData> getActualMetadata() {
		List<String> status = findActualStates();
		List<ActivityMetaData> metadata = new ArrayList<ActivityMetaData>();
		for (String state : status) {
			metadata.add(findStatesMetaData(state));
		}
		return metadata;
	}

	public void sendNO() {
		sendSign("no");
	}

	public void sendNO(String pActivity) {
		sendSign(pActivity, "no");
	}

	public void sendOK() {
		sendSign("ok");
	}

	public void sendOK(String pActivity) {
		sendSign(pActivity, "ok");
	}

	public void sendSign(String pSignal) {
		// Null or empty sends the unnamed signal; otherwise the named signal goes to this process
		// instance's own execution.
		if (StringUtils.isEmpty(pSignal)) {
			sendSign();
		} else {
			executionService
					.signalExecutionById(processInstance.getId(), pSignal);
		}
	}

	public void sendSign() {
		executionService.signalExecutionById(processInstance.getId());
	}

	public void sendSignSub() {
		sendSignSub("");
	}

	public void sendSignSub(String pSignal) {
		LOGGER.info("PID:" + getPid() + " SIGN:" + pSignal);
		List<String> states = findActualStates();
		// Signals through the first active activity only; with no active activity, next throws
		// NoSuchElementException.
		String state = states.iterator().next();
		sendSign(state, pSignal);
	}

	/**
	 * Descends through subprocesses until an activity has none, then signals that instance.
	 * Example: the parent sits at "review", which holds a subprocess whose first active activity
	 * "check" has no subprocess; the subprocess instance receives the signal.
	 */
	public void sendSign(String pActivity, String pSignal) {
		String subId = findExecutionId(pActivity);
		if (subId != null) {
			BPMProcessor cli = BPMProcessor.findProcessInstanceById(subId);
			List<String> states = cli.findActualStates();
			String state = states.iterator().next();
			cli.sendSign(state, pSignal);
		} else {
			sendSign(pSignal);
		}
	}

	public void end() {
		// The default state is the same value that getEndedInstances selects on.
		end("ended");
	}

	public void end(String pState) {
		executionService.endProcessInstance(getPid(), pState);
		// The cleanup query covers every execution whose state is "ended", not just this instance,
		// and each one found is deleted.
		List res = getEndedInstances();
		if (res != null) {
			for (Iterator i = res.iterator(); i.hasNext();) {
				BPMProcessor cli = BPMProcessor.findProcessInstanceById(String
						.valueOf(i.next()));
				executionService.deleteProcessInstance(cli.getPid());
			}
		}
	}

	private List getEndedInstances() {
		Session session = openSession();
		SQLQuery query = session
				.createSQLQuery("select ID_ from JBPM4_EXECUTION where STATE_ = ? ");
		query.setString(0, "ended");
		List res = query.list();
		session.close();
		return res;
	}

	private Session openSession() throws HibernateException {
		// Each caller closes the session it opens here.
		return processEngine.get(SessionFactory.class).openSession();
	}

	public ExecutionService getExecutionService() {
		// These getters return the static services shared by every BPMProcessor, not per-instance
		// copies.
		return executionService;
	}

	public HistoryService getHistoryService() {
		return historyService;
	}

	public ManagementService getManagementService() {
		return managementService;
	}

	public ProcessEngine getProcessEngine() {
		return processEngine;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public TaskService getTaskService() {
		return taskService;
	}

	// VIEJO

	@Deprecated
	public BPMProcessor() {
		// Has no process instance, so methods that read processInstance or call getPid cannot be
		// used on this object.
		this.processInstance = null;
	}

	@Deprecated
	public BPMProcessor(String id) {
		this(findProcessInstanceById_(id));
		// Throws error BPM097 with the id when the lookup finds nothing, where the static
		// findProcessInstanceById returns null.
		if (this.processInstance == null) {
			throw new TorravioException("BPM097",
					"EL FLUJO {0} YA HA SIDO FINALIZADO", new Object[] { id });
		}
	}

	@Deprecated
	public BPMProcessor(String processDefinitionKey, Map<String, Object> variables) {
		// Starts a new instance with the same single reconnect-and-retry as
		// startProcessInstanceByKey.
		this(startProcessInstanceByKey_(processDefinitionKey, variables));
	}
}
