/*
 * An ArrayList of page values, created with an initial capacity.
 */
package coldfusion.runtime;

import java.util.ArrayList;

/**
 * A page's array.
 */
public class Array extends ArrayList<Object> {

	public Array(int initialCapacity) {
		super(initialCapacity);
	}
}
