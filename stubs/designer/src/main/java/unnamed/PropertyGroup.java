// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The rows of a property table; its listeners hear when the rows' values change. */
public class PropertyGroup {
	final List<PropertyRow> rows = new ArrayList<PropertyRow>();
	final List<Runnable> listeners = new ArrayList<Runnable>();

	public void add(PropertyRow row) {
		rows.add(row);
	}

	public void changed() {
		for (Runnable listener : listeners)
			listener.run();
	}
}
