/*
 * Sustituto (stand-in) de la consola de jBPM, par de BPMConsoleClient: servidor
 * HTTP en localhost que pide credenciales Basic en cada peticion, acepta el
 * ingreso .../j_security_check cuando el formulario trae j_username y j_password
 * (403 si no) y sirve /rs/process/definition/{id}/image con la imagen que
 * desplego el sustituto de jBPM 4 (404 si no la hay).
 */
package org.jbpm.console;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jbpm.api.Configuration;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessEngine;

public class JbpmConsole implements Closeable {

	private static final Pattern PATH = Pattern.compile(".*/rs/process/definition/([^/]+)/(image|j_security_check)");

	private final HttpServer server;

	private final List<String> form;

	public JbpmConsole(final String pUser, final String pPassword, int pPort) throws IOException {
		this.form = Arrays.asList("j_username=" + URLEncoder.encode(pUser, StandardCharsets.UTF_8),
				"j_password=" + URLEncoder.encode(pPassword, StandardCharsets.UTF_8));
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		server.createContext("/", this::handle).setAuthenticator(new BasicAuthenticator("jbpm-console") {
			@Override
			public boolean checkCredentials(String pName, String pSecret) {
				return pUser.equals(pName) && pPassword.equals(pSecret);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange pExchange) throws IOException {
		try {
			Matcher matcher = PATH.matcher(pExchange.getRequestURI().getPath());
			byte[] body = null;
			boolean login = false;
			if (matcher.matches()) {
				login = "j_security_check".equals(matcher.group(2));
				body = login ? login(pExchange) : image(matcher.group(1));
			}
			if (body == null) {
				pExchange.sendResponseHeaders(login ? 403 : 404, -1);
			} else {
				pExchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = pExchange.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			pExchange.sendResponseHeaders(500, -1);
		} finally {
			pExchange.close();
		}
	}

	private byte[] login(HttpExchange pExchange) throws IOException {
		String sent = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean valid = Arrays.asList(sent.split("&")).containsAll(form);
		return valid ? "OK".getBytes(StandardCharsets.UTF_8) : null;
	}

	private static byte[] image(String pDefinitionId) throws Exception {
		ProcessEngine engine = Configuration.getProcessEngine();
		ProcessDefinition definition = engine.getRepositoryService().createProcessDefinitionQuery()
				.processDefinitionId(pDefinitionId).uniqueResult();
		if (definition == null) {
			return null;
		}
		Session session = engine.get(SessionFactory.class).openSession();
		try {
			Blob image = (Blob) session.createSQLQuery("SELECT BLOB_VALUE_ FROM JBPM4_LOB WHERE DEPLOYMENT_ = ? AND NAME_ = ?")
					.setString(0, definition.getDeploymentId()).setString(1, definition.getImageResourceName())
					.uniqueResult();
			return image == null ? null : image.getBytes(1, (int) image.length());
		} finally {
			session.close();
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
