package com.garsavex.helpers;

import com.garsavex.models.Guide;

import java.util.Comparator;

/**
 * Orders guides by name, ignoring case. Null guides come first, then guides with a null name.
 */
public class GuideNameComparator implements Comparator<Guide> {

	public int compare(Guide object1, Guide object2) {
		
		// check for NULL cases and if there are some, put the null ones first
		// and return.
		if (object1 == null || object2 == null) {
			if (object1 == null && object2 == null) {
				return 0;
			} else if (object1 == null) {
				return -1;
			} else {
				return 1;
			}
		}

		String name1 = object1.getName();
		String name2 = object2.getName();

		// guides without a name are sorted first
		if (name1 == null && name2 == null) {
			return 0;
		} else if (name1 == null) {
			return -1;
		} else if (name2 == null) {
			return 1;
		}

		return name1.compareToIgnoreCase(name2);

	}

}
