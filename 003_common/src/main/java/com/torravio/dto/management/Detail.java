/*
 * A Record of named fields plus header strings, a company number, an optional GeneralResponse and
 * named tables, passed between commands as a transaction's message. The XML constructor reads what
 * toErrorXml writes, which is header attributes, one response element and field elements, while
 * tables are left out. cloneMe deep-copies through Java serialization, so every field value and
 * table record must be serializable.
 */
package com.torravio.dto.management;

import com.torravio.common.helper.XMLParser;
import com.torravio.dto.GeneralResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Mensaje de una transaccion: cabecera, respuesta, campos y tablas.
 */
public class Detail extends Record {

	private static final long serialVersionUID = 1L;

	private String messageId;

	private String type;

	private String subsystem;

	private String transaction;

	private String version;

	private String sessionid;

	private String terminal;

	private String user;

	private Integer company;

	private String originBranch;

	private String originOffice;

	private String language;

	private GeneralResponse response;

	private final List<Table> tables = new ArrayList<Table>();

	public Detail() {
	}

	/**
	 * Lee el detalle escrito por {@link #toErrorXml()}.
	 */
	public Detail(XMLParser pParser) {
		Element root = pParser.getDocument().getDocumentElement();
		messageId = attribute(root, "messageId");
		type = attribute(root, "type");
		subsystem = attribute(root, "subsystem");
		transaction = attribute(root, "transaction");
		version = attribute(root, "version");
		sessionid = attribute(root, "sessionid");
		terminal = attribute(root, "terminal");
		user = attribute(root, "user");
		String cia = attribute(root, "company");
		// company must be decimal integer text: "12" gives 12, while "x" throws
		// NumberFormatException.
		company = cia == null ? null : Integer.valueOf(cia);
		originBranch = attribute(root, "originBranch");
		originOffice = attribute(root, "originOffice");
		language = attribute(root, "language");
		// getElementsByTagName searches all descendants, so only the first response element
		// anywhere under the root is read.
		NodeList responses = root.getElementsByTagName("response");
		if (responses.getLength() > 0) {
			Element res = (Element) responses.item(0);
			response = new GeneralResponse(attribute(res, "code"), attribute(res, "message"));
		}
		// Fields are likewise collected from any depth. A repeated name reuses the same Field, so
		// the last value wins, and each value comes back as a String or null, whatever its type
		// was when written.
		NodeList nodes = root.getElementsByTagName("field");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element field = (Element) nodes.item(i);
			findFieldByNameCreate(field.getAttribute("name")).setValue(attribute(field, "value"));
		}
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so hasAttribute is checked
	 * first to tell absent apart from empty.
	 */
	private static String attribute(Element pElement, String pName) {
		return pElement.hasAttribute(pName) ? pElement.getAttribute(pName) : null;
	}

	/**
	 * Escapes the text with StringEscapeUtils.escapeXml, so values containing quotes, ampersands
	 * or angle brackets survive parsing back.
	 */
	private static void attribute(StringBuilder pXml, String pName, Object pValue) {
		if (pValue != null) {
			pXml.append(' ').append(pName).append("=\"").append(StringEscapeUtils.escapeXml(pValue.toString()))
					.append('"');
		}
	}

	/**
	 * Cabecera, respuesta y campos en XML; un atributo ausente es un valor nulo.
	 */
	public String toErrorXml() {
		StringBuilder xml = new StringBuilder("<detail");
		attribute(xml, "messageId", messageId);
		attribute(xml, "type", type);
		attribute(xml, "subsystem", subsystem);
		attribute(xml, "transaction", transaction);
		attribute(xml, "version", version);
		attribute(xml, "sessionid", sessionid);
		attribute(xml, "terminal", terminal);
		attribute(xml, "user", user);
		// company is written through toString, so 12 becomes "12", which the parsing constructor
		// turns back into an Integer.
		attribute(xml, "company", company);
		attribute(xml, "originBranch", originBranch);
		attribute(xml, "originOffice", originOffice);
		attribute(xml, "language", language);
		xml.append('>');
		if (response != null) {
			xml.append("<response");
			attribute(xml, "code", response.getCode());
			attribute(xml, "message", response.getUserMessage());
			xml.append("/>");
		}
		// Values go out through toString, so a number, date or nested Detail comes back from the
		// parser only as text.
		for (Field field : getFields()) {
			xml.append("<field");
			attribute(xml, "name", field.getName());
			attribute(xml, "value", field.getValue());
			xml.append("/>");
		}
		return xml.append("</detail>").toString();
	}

	public Detail cloneMe() {
		return (Detail) SerializationUtils.clone(this);
	}

	/**
	 * Copia la cabecera y la respuesta de este detalle en otro.
	 */
	public void copy(Detail pDetail) {
		// The target's fields and tables are left untouched. The response object is shared rather
		// than duplicated, so a later setCommitable on it shows in both details.
		pDetail.messageId = messageId;
		pDetail.type = type;
		pDetail.subsystem = subsystem;
		pDetail.transaction = transaction;
		pDetail.version = version;
		pDetail.sessionid = sessionid;
		pDetail.terminal = terminal;
		pDetail.user = user;
		pDetail.company = company;
		pDetail.originBranch = originBranch;
		pDetail.originOffice = originOffice;
		pDetail.language = language;
		pDetail.response = response;
	}

	/**
	 * Returns null when no table has that name; table names must be non-null, since equals is
	 * called on them.
	 */
	public Table findTableByName(String pName) {
		for (Table table : tables) {
			if (table.getName().equals(pName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Names are not checked, so a second table with an existing name cannot be reached through
	 * findTableByName.
	 */
	public void addTable(Table pTable) {
		tables.add(pTable);
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String pMessageId) {
		this.messageId = pMessageId;
	}

	public String getType() {
		return type;
	}

	public void setType(String pType) {
		this.type = pType;
	}

	public String getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(String pSubsystem) {
		this.subsystem = pSubsystem;
	}

	public String getTransaction() {
		return transaction;
	}

	public void setTransaction(String pTransaction) {
		this.transaction = pTransaction;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String pVersion) {
		this.version = pVersion;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String pSessionid) {
		this.sessionid = pSessionid;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String pTerminal) {
		this.terminal = pTerminal;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String pUser) {
		this.user = pUser;
	}

	/**
	 * company, originBranch, originOffice and language have no setters; they are filled by the XML
	 * constructor, copy or deserialization.
	 */
	public Integer getCompany() {
		return company;
	}

	public String getOriginBranch() {
		return originBranch;
	}

	public String getOriginOffice() {
		return originOffice;
	}

	public String getLanguage() {
		return language;
	}

	public GeneralResponse getResponse() {
		return response;
	}

	public void setResponse(GeneralResponse pResponse) {
		this.response = pResponse;
	}
}
