/*
 * Lazily created shared registry mapping a category string to LineSettings; categories without an
 * entry get the default, Color.BLUE at width 4, unless setDefaultLineSettings replaces it.
 */
package at.velrelia.ar;

import android.graphics.Color;

import java.util.Hashtable;

public class LineSettingsFactory {
	
	private static LineSettingsFactory instance;
	
	private Hashtable<String, LineSettings> settingsByName = new Hashtable<String, LineSettings>();
	
	private LineSettings defaultLineSettings = new LineSettings(Color.BLUE, 4);
	
	protected LineSettingsFactory() {	
	}
	
	public static LineSettingsFactory getInstance() {
		if (instance == null) {
			instance = new LineSettingsFactory();
		}
		
		return instance;
		
	}
	
	/**
	 * Hashtable rejects a null key, so a null category throws here instead of returning the
	 * default.
	 */
	public LineSettings getLineSettings(String category) {
		return settingsByName.containsKey(category) ? settingsByName.get(category) : defaultLineSettings;
	}
	
	public void registerLineSettings(String category, LineSettings lineSettings) {
		settingsByName.put(category, lineSettings);
	}
	
	public void setDefaultLineSettings(LineSettings settings) {
		defaultLineSettings = settings;
	}
}
