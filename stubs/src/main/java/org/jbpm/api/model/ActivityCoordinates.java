/*
 * Sustituto (stand-in) de la API de jBPM 4, que ningun repositorio publica:
 * posicion de una actividad en la imagen del flujo (atributo g="x,y,ancho,alto").
 */
package org.jbpm.api.model;

public class ActivityCoordinates {

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	public ActivityCoordinates(int pX, int pY, int pWidth, int pHeight) {
		this.x = pX;
		this.y = pY;
		this.width = pWidth;
		this.height = pHeight;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
