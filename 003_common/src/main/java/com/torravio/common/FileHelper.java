package com.torravio.common;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class FileHelper {

	private FileHelper() {
	}

	/**
	 * Lee el flujo hasta su final y lo devuelve como texto.
	 */
	public static String readStream(InputStream pStream) throws IOException {
		return IOUtils.toString(pStream, "UTF-8");
	}
}
