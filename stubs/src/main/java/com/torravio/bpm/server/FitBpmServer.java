/*
 * Sustituto (stand-in) del servidor FIT BPM, par de BPMClient: lee un Detail de
 * cada conexion, lo procesa con RequestProcessorEmbedded y devuelve el resultado.
 * Escucha en localhost, en el puerto fitbpmserver.port de fitbpmserver.properties.
 */
package com.torravio.bpm.server;

import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.processor.RequestProcessorEmbedded;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FitBpmServer implements Runnable, Closeable {

	private final ServerSocket server;

	private final Thread thread = new Thread(this, "fitbpmserver");

	public FitBpmServer() throws IOException {
		int port = PropertiesHandler.getConfig("fitbpmserver").getInt("fitbpmserver.port");
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				Detail detail = (Detail) new ObjectInputStream(socket.getInputStream()).readObject();
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject(new RequestProcessorEmbedded(detail).process());
				out.flush();
			} catch (Exception e) {
				if (!server.isClosed()) {
					TorravioLogger.getLogger().warn("Error al atender la peticion", e);
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		try {
			// el puerto se libera cuando termina el hilo que espera conexiones
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
