/*
 * Color and line width for drawing a path, with red, green, blue and alpha as floats from 0 to 1.
 * The fields have only getters, and both constructors overwrite the field initializers.
 */
package at.velrelia.ar;

import android.graphics.Color;

public class LineSettings {
	private float colorValueRed = 0.5f;
	private float colorValueGreen = 0.0f;
	private float colorValueBlue = 0.05f;
	private float colorValueAlpha = 0.5f;
	
	private int pathWidth = 6;
	
	public LineSettings(float colorValueRed, float colorValueGreen,
			float colorValueBlue, float colorValueAlpha, int pathWidth) {
		this.colorValueRed = colorValueRed;
		this.colorValueGreen = colorValueGreen;
		this.colorValueBlue = colorValueBlue;
		this.colorValueAlpha = colorValueAlpha;
		this.pathWidth = pathWidth;
	}

	/**
	 * Splits a packed Android ARGB int into channels and scales each from 0–255 to 0–1;
	 * Color.BLUE, for example, gives red 0, green 0, blue 1 and alpha 1.
	 */
	public LineSettings(int color, int pathWidth) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int alpha = Color.alpha(color);
		colorValueRed = red / 255f;
		colorValueGreen = green / 255f;
		colorValueBlue = blue / 255f;
		colorValueAlpha = alpha / 255f;
		
		this.pathWidth = pathWidth;
	}

	public float getColorValueAlpha() {
		return colorValueAlpha;
	}

	public float getColorValueBlue() {
		return colorValueBlue;
	}

	public float getColorValueGreen() {
		return colorValueGreen;
	}

	public float getColorValueRed() {
		return colorValueRed;
	}

	public int getPathWidth() {
		return pathWidth;
	}

	
}
