/*
 * Sends a Detail to a remote server over a socket with Java serialization, then runs follow-up
 * event handler classes locally, resuming from a stored authorization record when an earlier run
 * failed partway. sendSerializable reads the user and sequence fields and hands off to process.
 * process uses the record's status to choose between a fresh send and a resume. manageProcess runs
 * the main event and then the post event, and processEvent stores a failure status on the record.
 * Connection fields belong to the instance and close releases them after every call.
 */
package com.torravio.bpm.client;

import com.torravio.bpm.common.AbstractBpmProcess;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.helper.XMLParser;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.gene.Tflowauthorization;
import com.torravio.hb.persistence.gene.TflowauthorizationKey;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Clob;
import java.text.MessageFormat;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BPMClient {

	private static final Logger LOGGER = TorravioLogger.getLogger();

	private static final String TIMEOUT_MESSAGE = "Timeout en el procesamiento de la transaccion en FIT-BANK";

	private static final String CODE = "FIT022";

	private static final String EVENT = "__EVENT__";

	private String ip;

	private int port;

	private int timeout;

	/**
	 * Set by connect and released by close; each send replaces them, so calls on one instance must
	 * not overlap.
	 */
	private Socket client = null;

	private InputStream in = null;

	private OutputStream out = null;

	private ObjectOutputStream oout = null;

	private static final Configuration CONFIG = PropertiesHandler.getConfig("fitbpmserver");

	public BPMClient() {

		// getInt has no default here, so a missing port or timeout key fails construction.
		this.ip = CONFIG.getString("fitbpmserver.valid");
		this.port = CONFIG.getInt("fitbpmserver.port");
		this.timeout = CONFIG.getInt("fitbpmserver.timeout");
	}

	private void connect() throws Exception {

		try {
			client = new Socket(ip, port);
			// Linger of zero makes close reset the connection instead of draining unsent data.
			client.setSoLinger(true, 0);
			// The configured value is multiplied by 600 for the read timeout in milliseconds, e.g.
			// 10 gives 6000 ms.
			client.setSoTimeout(timeout * 6 * 100);
			in = client.getInputStream();
			out = client.getOutputStream();
			// Creating this writes the stream header now; the matching input stream is opened only
			// after sending, since its constructor blocks reading the peer's header.
			oout = new ObjectOutputStream(out);
		} catch (Exception e) {
			throw new TorravioException("CON001", "Error al comunicar con FIT BPM", e, new Object[0]);
		}
	}

	/**
	 * On a read timeout the FIT022 response is set and rethrown, and the outer catch then replaces
	 * it with IO-0000 carrying the same message; every outcome ends with close.
	 */
	public Detail sendSerializable(Detail pDetail) throws Exception {
		Detail response = pDetail;
		try {
			try {
				String user = pDetail.findFieldByNameCreate("__BPM_USUARIO__").getStringValue();
				Long seq = pDetail.findFieldByNameCreate("__BPM_SECUENCIA__").getLongValue();
				response = process(pDetail, user, seq);
				LOGGER.info(response);
			}
			catch (SocketTimeoutException e) {
				LOGGER.error(e);
				response.setResponse(new GeneralResponse(CODE, TIMEOUT_MESSAGE));
				throw new TorravioException(CODE, TIMEOUT_MESSAGE, e, new Object[0]);
			}
		}
		catch (Exception e) {
			LOGGER.error(e);
			pDetail.setResponse(new GeneralResponse("IO-0000", e.getMessage()));
			throw e;
		}
		finally {
			close();
		}
		return response;
	}

	/**
	 * Each event works on its own clone so handler changes don't leak; the first uses status B and
	 * the second status M, and only the second result is returned.
	 */
	private Detail manageProcess(Detail detail, String user, Long seq) throws Exception {

		String notifyEvent = detail.findFieldByNameCreate("__POSTEVENT__").getStringValue();

		String event = detail.findFieldByNameCreate(EVENT).getStringValue();

		Detail detailprocess = processEvent(detail.cloneMe(), event, user, seq, "B");

		// Keeps the main event's response on the detail that the post event clones.
		detail.setResponse(detailprocess.getResponse());

		detailprocess = processEvent(detail.cloneMe(), notifyEvent, user, seq, "M");

		return detailprocess;
	}

	/**
	 * Rolls back the failed work and reopens a transaction. It then reloads the record, attaches
	 * its stored HTML to the detail and saves the status with the detail's error XML. It returns
	 * early when no record exists, and after committing it leaves a new transaction open for the
	 * caller.
	 */
	private void manageTrnsResponse(Detail detail, String status, String user, Long seq) throws Exception {

		TflowauthorizationKey key = new TflowauthorizationKey(user, seq);

		Tflowauthorization flow = (Tflowauthorization) Helper.getSession().get(Tflowauthorization.class, key);

		if (!Helper.isCommitted() && !Helper.isRolledBack())
			Helper.rollbackTransaction();

		if (!Helper.getSession().getTransaction().isActive())
			Helper.beginTransaction();

		flow = (Tflowauthorization) Helper.getSession().get(Tflowauthorization.class, key);

		if (flow == null)
			return;

		flow.setEstatus(status);

		Clob clob = flow.getDetalle();
		// getSubString is 1-based, so starting at 1 with the full length reads the whole content.
		Integer tamano = (int) clob.length();
		String templatehtml = clob.getSubString(1, tamano);

		detail.findFieldByNameCreate("__TEMPLATE__HTML_BPM").setValue(templatehtml);

		flow.setDetalle((Clob) BeanManager.convertObject(detail.toErrorXml(), Clob.class));

		Helper.update(flow);
		Helper.commitTransaction();
		Helper.beginTransaction();
	}

	private Detail processEvent(Detail detail, String event, String user, Long seq, String status) throws Exception {
		try {
			Detail pdetail = detail;
			// A null or empty event returns the detail unchanged.
			if (event != null && event.compareTo("") != 0) {
				// The class needs a public no-argument constructor and must extend
				// AbstractBpmProcess.
				AbstractBpmProcess bpmprocess = (AbstractBpmProcess) Class.forName(obtainClass(event)).newInstance();

				pdetail = bpmprocess.execute(detail);

			}

			return pdetail;
		} catch (Exception e) {
			manageTrnsResponse(detail, status, user, seq);
			throw e;
		}

	}

	private String obtainClass(String cevent) {

		// "a.b.Pay" becomes "a.b.BPMPay": only the last segment gets the prefix.
		String[] scevent = cevent.split("\\.");

		int index = scevent.length - 1;
		scevent[index] = MessageFormat.format("BPM{0}", scevent[index]);

		return StringUtils.join(scevent, ".");
	}

	private void manageError(Detail detail) {
		// A null response or code "0" passes.
		if (detail.getResponse() != null && detail.getResponse().getCode().compareTo("0") != 0)
			throw new TorravioException(detail.getResponse().getCode(), detail.getResponse().getUserMessage(),
					new Object[0]);
	}

	private Detail process(Detail detail, String user, Long seq) throws Exception {

		Detail response;

		TflowauthorizationKey key = new TflowauthorizationKey(user, seq);

		Tflowauthorization flow = (Tflowauthorization) Helper.getSession().get(Tflowauthorization.class, key);

		if (flow == null || flow.getEstatus() == null || flow.getEstatus().compareTo("I") == 0) {

			response = send(detail);

			manageError(response);

			detail = manageProcess(response, user, seq);
		} else if (flow.getEstatus().compareTo("B") == 0 || flow.getEstatus().compareTo("M") == 0) {

			// Status B or M resumes from the detail stored on the record instead of calling the
			// server again.
			Clob clob = flow.getDetalle();
			Integer tamano = (int) clob.length();
			String detailorigen = clob.getSubString(1, tamano);

			Detail pdetail = new Detail(new XMLParser(detailorigen));
			if (flow.getEstatus().compareTo("B") == 0) {

				detail = manageProcess(pdetail, user, seq);

			} else {
				// Status M reruns only the post event.
				String notifyEvent = pdetail.findFieldByNameCreate("__POSTEVENT__").getStringValue();

				detail = processEvent(pdetail.cloneMe(), notifyEvent, user, seq, "M");
			}
		}

		return detail;
	}

	private Detail send(Detail pDetail) throws Exception {

		connect();

		oout.writeObject(pDetail);

		oout.flush();

		ObjectInputStream oin = new ObjectInputStream(in);

		return (Detail) oin.readObject();
	}

	/**
	 * Each resource is closed separately, so one failure doesn't skip the rest.
	 */
	private void close() {
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
			}
		}
		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
			}
		}
	}
}
