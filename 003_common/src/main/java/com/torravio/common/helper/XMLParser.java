/*
 * Parses an XML string into a DOM Document once, at construction, with a default factory that is
 * not namespace-aware; malformed input makes the constructor throw.
 */
package com.torravio.common.helper;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLParser {

	private final Document document;

	public XMLParser(String pXml) throws Exception {
		this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(pXml)));
	}

	public Document getDocument() {
		return document;
	}
}
