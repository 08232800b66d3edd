/*
 * Static display helpers: fixed colors and a lookup marking named devices as weak.
 */
package at.velrelia.ar.util;

import android.graphics.Color;

import java.util.TreeSet;

public class Utils {

	private static TreeSet<String> weakDeviceNames = new TreeSet<String>();
	static {
		weakDeviceNames.add("HTC Wildfire");
	}

	public Utils() {
	}

	public static int getActiveColor() {
		return Color.rgb(98, 99, 101);
	}

	public static int getSectorColor(int sectorIndex, int openSectors) {
		return Color.argb(40, 240, 240, 240);
	}

	public static boolean isWeakDevice(String currentDeviceName) {
		// Null counts as not weak; otherwise the TreeSet needs an exact, case-sensitive match.
		if (currentDeviceName == null) {
			return false;
		}
		else {
			return weakDeviceNames.contains(currentDeviceName);
		}
	}
}
