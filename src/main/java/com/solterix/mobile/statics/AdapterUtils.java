package com.solterix.mobile.statics;

import android.widget.Adapter;

/**
 * A class with utility methods for {@link Adapter}
 *
 */
public final class AdapterUtils {

	/**
	 * Returns the first position whose item equals value, or -1 if none does. A null item throws.
	 */
	public static int indexOf(Adapter adapter, Object value) {
		int index = -1;
		int count = adapter.getCount();
		
		for (int i = 0; i < count; i++) {
			if (adapter.getItem(i).equals(value)) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
}
