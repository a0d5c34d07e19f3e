// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The rows of a property table. */
public class PropertyGroup {
	final List<PropertyRow> rows = new ArrayList<PropertyRow>();

	public void add(PropertyRow row) {
		rows.add(row);
	}
}
