/*
 * Drives BPMProcessor through the test flows "aprobacion" and "previa": starting an instance with
 * a shared Detail, signalling transitions, reading activity metadata and images, checking
 * authorizers against sub-process variables, and ending instances. Most tests start their own
 * instance through start(), and JUnit 4 builds a new test object per method, so each test gets its
 * own detail. Results are checked both through the client API and by reading the jBPM tables
 * directly with TestData.
 */
package com.torravio.bpm.client;

import static com.torravio.bpm.TestData.count;
import static com.torravio.bpm.TestData.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import com.torravio.bpm.command.InitBPM;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class BPMProcessorTest {

	private final Detail detail = new Detail();

	/**
	 * The user fields are set before starting so the flow gets them in the variable "detail";
	 * later tests use assertSame to check that the flow hands back this very object.
	 */
	private BPMProcessor start() {
		detail.findFieldByNameCreate("_USER_NOTIFY").setValue("JUAN");
		detail.findFieldByNameCreate("_USER_NOTIFY2").setValue("ANA");
		detail.findFieldByNameCreate("_AUT_ESTADO").setValue("LUIS");
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("detail", detail);
		return BPMProcessor.startProcessInstanceByKey("aprobacion", variables);
	}

	/**
	 * Reads a resource from the classpath root, used to compare generated images byte for byte
	 * with the expected PNG files.
	 */
	static byte[] resource(String pName) throws Exception {
		return IOUtils.toByteArray(BPMProcessorTest.class.getResourceAsStream("/" + pName));
	}

	@Test
	public void startFindVariablesAndStates() throws Exception {
		// Walks one instance from revision to firma to completion; once sendOK ends it,
		// findProcessInstanceById returns null and the constructor fails with code BPM097.
		String pid = start().getPid();
		BPMProcessor client = BPMProcessor.findProcessInstanceById(pid);
		assertEquals(Arrays.asList("revision"), client.findActualStates());
		assertSame(detail, client.getVariable("detail"));
		client.setVariable("monto", 10);
		assertEquals(new HashSet<String>(Arrays.asList("detail", "monto")), client.getVariableNames());
		// The current activity is also checked in the engine table, where the row is keyed by the
		// process instance id.
		assertEquals("revision", query("SELECT ACTIVITYNAME_ FROM JBPM4_EXECUTION WHERE ID_ = '" + pid + "'"));

		client.sendSign("revision", "ok");
		// A new client built only from the pid sees the state reached through the other client.
		assertEquals(Arrays.asList("firma"), new BPMProcessor(pid).findActualStates());
		client.sendOK();
		assertNull(BPMProcessor.findProcessInstanceById(pid));
		assertEquals("BPM097", assertThrows(TorravioException.class, () -> new BPMProcessor(pid)).getCode());
	}

	@Test
	public void signalsFollowTheNamedTransition() {
		// sendSignSub signals the sub-process of the current activity: "no" moves it to
		// "corregir", the plain signal then ends it, so its id is no longer found and the parent
		// reaches firma.
		BPMProcessor client = start();
		client.sendSignSub("no");
		ActivityMetaData revision = client.getActualMetadata().get(0);
		assertEquals("corregir", revision.getSubProcessMetadata().get(0).getName());
		client.sendSignSub();
		assertEquals(Arrays.asList("firma"), client.findActualStates());
		assertNull(BPMProcessor.findProcessInstanceById(revision.getSubProcessDefinitionId()));
		client.sendNO();
		assertNull(BPMProcessor.findProcessInstanceById(client.getPid()));
	}

	@Test
	public void metadataAndImages() throws Exception {
		BPMProcessor client = start();
		ActivityMetaData revision = client.getActualMetadata().get(0);
		// Coordinates come from the flow definitions: revision sits at x=100, y=10 with size
		// 120x52, and its sub-process activity espera at 60,20 with size 80x40.
		assertEquals(Arrays.asList("revision", 100, 10, 120, 52), Arrays.asList(revision.getName(), revision.getX(),
				revision.getY(), revision.getW(), revision.getH()));
		JSONObject json = JSONObject.fromObject(revision.toJSON());
		assertTrue(json.getString("processId").startsWith("revisar-"));
		assertEquals(Base64.encodeBase64String(resource("revisar.png")), json.getString("image"));
		JSONObject espera = JSONObject.fromObject(json.getJSONArray("activities").get(0));
		assertEquals(Arrays.asList(60, 20, 80, 40), Arrays.asList(espera.getInt("x"), espera.getInt("y"),
				espera.getInt("w"), espera.getInt("h")));
		// toString lists each sub-activity on a tab-indented line with its fields in alphabetical
		// order, and is passed as the message so a failure shows it.
		assertTrue(revision.toString(), revision.toString().contains("\tespera  [h=40, w=80, x=60, y=20]"));

		ByteArrayOutputStream image = new ByteArrayOutputStream();
		client.createImage(image);
		assertArrayEquals(resource("aprobacion.png"), image.toByteArray());
		assertEquals(Base64.encodeBase64String(resource("aprobacion.png")), client.createImageBase64());
		client.end();
	}

	@Test
	public void authorizerIsANotifiedUserOfTheSubProcess() {
		// The test expects true for users in _USER_NOTIFY and _USER_NOTIFY2, with or without an
		// activity name, and false for LUIS, who is only in _AUT_ESTADO.
		BPMProcessor client = start();
		assertTrue(client.getAuthorizer("revision", "ANA"));
		assertTrue(client.getAuthorizer(null, "JUAN"));
		assertFalse(client.getAuthorizer("revision", "LUIS"));
		assertSame(detail, client.getSubVariables().get("revision").get("detail"));
		// Once the sub-process ends, the same check fails and the current sub-process variables
		// come back as an empty map.
		client.sendSignSub("ok");
		assertFalse("sin subproceso", client.getAuthorizer(null, "JUAN"));
		assertEquals(Collections.emptyMap(), client.getSubVariablesActualFirst());
		client.end();
	}

	/**
	 * The sub-process id must be read while the instance still has a current activity; a null
	 * state calls end(), any other value end(pState), and both ids must then be gone from the API
	 * and from JBPM4_EXECUTION.
	 */
	private static void assertEnded(BPMProcessor pClient, String pState) {
		String sub = pClient.getActualMetadata().get(0).getSubProcessDefinitionId();
		if (pState == null) {
			pClient.end();
		} else {
			pClient.end(pState);
		}
		assertNull(BPMProcessor.findProcessInstanceById(pClient.getPid()));
		assertNull(BPMProcessor.findProcessInstanceById(sub));
		assertEquals(0, count("JBPM4_EXECUTION WHERE ID_ IN ('" + pClient.getPid() + "', '" + sub + "')"));
	}

	@Test
	public void endRemovesTheInstanceAndItsSubProcess() {
		// Covers end with and without a final state and on the previa flow after one signal; the
		// last count shows that no execution rows are left in state ended.
		assertEnded(start(), null);
		BPMProcessor waiting = BPMProcessor.startProcessInstanceByKey("previa", null);
		waiting.sendSign();
		assertEnded(waiting, null);
		assertEnded(start(), "cancelado");
		assertEquals(0, count("JBPM4_EXECUTION WHERE STATE_ = 'ended'"));
	}

	@Test
	public void initStartsTheInitFlow() throws Exception {
		// Constructing InitBPM is expected to leave exactly one comInit.jpdl.xml resource in
		// JBPM4_LOB.
		new InitBPM();
		assertEquals(1, count("JBPM4_LOB WHERE NAME_ = 'comInit.jpdl.xml'"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void propertiesOfFitbpm() {
		// fit.bpm.cfg is empty and fit.bpm.activo reads as false in the test setup; a property set
		// on getConfig() is seen by getBooleanValue right away, so both read the same settings.
		assertEquals("", BPMProperties.getConfig().getString("fit.bpm.cfg"));
		assertFalse(BPMProperties.getInstance().getBooleanValue("fit.bpm.activo"));
		BPMProperties.getConfig().setProperty("fit.bpm.activo", "true");
		assertTrue(BPMProperties.getInstance().getBooleanValue("fit.bpm.activo"));
	}
}
