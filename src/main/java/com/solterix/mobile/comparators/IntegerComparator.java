package com.solterix.mobile.comparators;

import android.support.annotation.NonNull;

import java.util.Comparator;

/**
 * Compares two {@link Integer}s to see which is lesser/greater
 * Note that it does NOT check for a null object.
 */
public class IntegerComparator implements Comparator<Integer> {

	/** defines the order in which to sort
     * <code>true</code> sort values in ascending order
     * <code>false</code> sort values in descending order */
	private final boolean ascending;
	
	/**
	 * Constructor for the integer comparator.
	 * @param isAscending the boolean order in which to sort values
	 */
	public IntegerComparator(boolean isAscending) {
        this.ascending = isAscending;
    }
	
	/**
	 * Determines the order that two values should be set based on the sort order
	 */
	@Override
    public int compare(@NonNull Integer object1, @NonNull Integer object2) {
        // Only -1, 0 or 1 is returned. Comparing instead of subtracting avoids int overflow when
        // the values have opposite signs.
        int result = -1;

	    if (ascending) {
	        // Ascending: the larger value sorts after, so compare(5, 3) is 1.
	        if (object1 >= object2) {
	            result = object1.equals(object2) ? 0 : 1;
	        }
	        else {
	            result = -1;
	        }
	    }
	    else {
	        // Descending flips the result, so compare(3, 5) is 1 and 5 sorts first.
	        if (object1 <= object2) {
	            result = object1.equals(object2) ? 0 : 1;
	        }
	        else {
	            result = -1;
	        }
	    }
	    
	    return result;
    }

}
