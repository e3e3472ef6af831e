/*
 * Sustituto (stand-in) de jBPM 4: definicion de un proceso leida de su jPDL.
 */
package org.jbpm.api;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jbpm.api.model.ActivityCoordinates;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The definition id joins the key with the deployment id, whereas jBPM joins the key with the
 * version number.
 */
class JpdlProcess implements ProcessDefinition {

	final String key;

	final String id;

	final Element start;

	private final String deploymentId;

	private final Map<String, Element> activities = new HashMap<String, Element>();

	JpdlProcess(String pKey, String pDeploymentId, byte[] pJpdl) throws Exception {
		this.key = pKey;
		this.deploymentId = pDeploymentId;
		this.id = pKey + "-" + pDeploymentId;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(pJpdl)).getDocumentElement();
		Element first = null;
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element activity = (Element) node;
				activities.put(activity.getAttribute("name"), activity);
				if ("start".equals(activity.getTagName())) {
					first = activity;
				}
			}
		}
		this.start = first;
	}

	@Override
	public String getDeploymentId() {
		return deploymentId;
	}

	@Override
	public String getImageResourceName() {
		return key + ".png";
	}

	/**
	 * Actividad destino de la transicion con ese nombre, o de la primera si no
	 * se da nombre.
	 */
	Element next(Element pActivity, String pTransition) {
		NodeList transitions = pActivity.getElementsByTagName("transition");
		for (int i = 0; i < transitions.getLength(); i++) {
			Element transition = (Element) transitions.item(i);
			if (pTransition == null || pTransition.isEmpty() || pTransition.equals(transition.getAttribute("name"))) {
				return activities.get(transition.getAttribute("to"));
			}
		}
		throw new IllegalStateException("La actividad " + pActivity.getAttribute("name") + " de " + id
				+ " no tiene la transicion " + pTransition);
	}

	ActivityCoordinates coordinates(String pActivity) {
		Element activity = activities.get(pActivity);
		if (activity == null || !activity.hasAttribute("g")) {
			return null;
		}
		String[] g = activity.getAttribute("g").split(",");
		return new ActivityCoordinates(Integer.parseInt(g[0].trim()), Integer.parseInt(g[1].trim()),
				Integer.parseInt(g[2].trim()), Integer.parseInt(g[3].trim()));
	}
}
