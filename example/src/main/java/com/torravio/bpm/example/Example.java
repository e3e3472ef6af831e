package com.torravio.bpm.example;

import com.torravio.bpm.client.BPMClient;
import com.torravio.bpm.server.FitBpmServer;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;

/**
 * Inicia el servidor FIT BPM, le envia con BPMClient la peticion dada en XML y
 * muestra la respuesta en XML.
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] pArgs) throws Exception {
		try (FitBpmServer server = new FitBpmServer()) {
			Detail answer = new BPMClient().sendSerializable(new Detail(new XMLParser(pArgs[0])));
			System.out.println(answer.toErrorXml());
		}
	}
}
