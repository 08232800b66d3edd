package com.garsavex.helpers;

import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuInflater;

import com.garsavex.android.bestofberlin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to inflate Options-Menu according to the values configured in the resources
 * 
 *
 */
public class OptionsMenuHelper {
	
	/**
	 * Invalid and AllGuides have no case in getMenuOptions and get the General menu.
	 */
	public enum MenuType {
		Invalid,
		AllGuides,
		
		/**
		 * Menu for screens that are farther down in the hierarchy. <br/>
		 * (Like Guide-Cover-Activities) 
		 */
		GuideCover,
		
		/**
		 * Fallback for the generic menu layout
		 */
		General,
		
		SSCFragment
	}
	
	public enum MenuOptions {
		Invalid,
		AboutUs,
		DataManagement,
		Favorites,
		MyGuides,
		Offline,
		RateMe,
		AllGuides
	}

	/**
	 * Returns the options for the given Menu
	 * 
	 * @param resources Resources object for a Context is needed to access properties
	 * @param menuType the type of menu. 
	 * 
	 * @return a List with {@link MenuOptions} that should be enabled for
	 * the current App, if any  
	 */
	private static List<MenuOptions> getMenuOptions(final Resources resources, final MenuType menuType) {
		
		// A non-empty force_menu_options replaces the type-based menu entirely, and its order is
		// kept. Each entry must equal a MenuOptions name exactly, otherwise valueOf throws
		// IllegalArgumentException.
		final String[] menuOptionsArray =  resources.getStringArray(R.array.force_menu_options);
		final ArrayList<MenuOptions> menuOptions = new ArrayList<MenuOptions>();
		MenuOptions menuOptionEnum;
		
		// if there is a menu given in the resources, we will show it
		if (menuOptionsArray.length > 0) {
			for (final String menuOption : menuOptionsArray) {
				menuOptionEnum = MenuOptions.valueOf(menuOption);
				menuOptions.add(menuOptionEnum);
			}
		}
		else {
			// construct a menu based on the type
			switch (menuType) {
				// default falls through into General, so unlisted types get the generic menu.
				default:
				case General:
					menuOptions.add(MenuOptions.Offline);
					menuOptions.add(MenuOptions.MyGuides);
					menuOptions.add(MenuOptions.AboutUs);
					if (resources.getBoolean(R.bool.app_prompter_enabled)) {
						menuOptions.add(MenuOptions.RateMe);
					}
					break;
				case GuideCover:
					menuOptions.add(MenuOptions.Offline);
					menuOptions.add(MenuOptions.MyGuides);
					menuOptions.add(MenuOptions.AboutUs);
					menuOptions.add(MenuOptions.DataManagement);
					break;
				case SSCFragment:
					menuOptions.add(MenuOptions.Offline);
					menuOptions.add(MenuOptions.MyGuides);
					menuOptions.add(MenuOptions.AboutUs);
					menuOptions.add(MenuOptions.DataManagement);
					if (resources.getBoolean(R.bool.app_prompter_enabled)) {
						menuOptions.add(MenuOptions.RateMe);
					}
					break;
			}
		}
		
		return menuOptions;
	}
	
	/**
	 * inflates the desired menu given by the MenuType and the configured resource values 
	 * to the given Menu object
	 * 
	 * @param menuInflater Inflater that is used from the corresponding {@link Activity#onCreateOptionsMenu(Menu)}
	 * @param menu the menu to inflate into
	 * @param resources Resources object for a Context is needed to access properties
	 * @param menuType the desired {@link MenuType}
	 */
	public static void inflateMenu(final MenuInflater menuInflater, final Menu menu, final Resources resources, final MenuType menuType) {
		
		// Cleared first so repeated calls do not add the items twice.
		menu.clear();
		final List<MenuOptions> menuOptions = getMenuOptions(resources, menuType);
		
		// Items are inflated in list order; a duplicate in the forced list is inflated twice.
		for (final MenuOptions menuOption : menuOptions) {
			switch (menuOption) {
				case AboutUs:
					menuInflater.inflate(R.menu.about_menu, menu);
					break;
				case DataManagement:
					menuInflater.inflate(R.menu.data_mgmt_menu, menu);
					break;
				// Favorites and AllGuides come only from the forced list; the type-based menus
				// never add them.
				case Favorites:
					menuInflater.inflate(R.menu.favorites_menu, menu);
					break;
				case MyGuides:
					menuInflater.inflate(R.menu.my_guides_menu, menu);
					break;
				case Offline:
					menuInflater.inflate(R.menu.offline_sync_menu, menu);
					break;
				case RateMe:
					// Checked again so that a forced RateMe is still dropped when the prompter is
					// disabled.
					if (resources.getBoolean(R.bool.app_prompter_enabled)) {
						menuInflater.inflate(R.menu.rate_me_menu, menu);
					}
					break;
				case AllGuides:
					menuInflater.inflate(R.menu.all_guides_menu, menu);
					break;
				case Invalid:
					break;
			}
		}
	}
	
}
