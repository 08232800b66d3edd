/*
 * The two view choices, OpenGL and Classic.
 */
package at.velrelia.ar;

public enum ViewMode {
	OpenGL,
	Classic
}
