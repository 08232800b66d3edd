/*
 * The two modes passed to ARListener.modeChanged: AR and map.
 */
package at.velrelia.ar;

public enum ARMode {
	AR, map
}
