/*
 * Serializable point holding a latitude, a longitude, a title and a shorter title in public
 * fields.
 */
package de.renlalia.views.gui;

import java.io.Serializable;

public class POI implements Serializable {

	private static final long serialVersionUID = -4780499886874692982L;

	public double Latitude;
	public double Longitude;
	public String Title;
	public String ShortTitle;

}
