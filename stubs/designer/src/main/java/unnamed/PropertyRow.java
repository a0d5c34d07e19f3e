// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** One row of a property table: a named, labelled value read and written through the model. */
public class PropertyRow {
	private final String name;
	private final String label;
	private final Supplier<Object> getter;
	private final Consumer<String> setter;

	public PropertyRow(String name, String label, Supplier<Object> getter, Consumer<String> setter) {
		this.name = name;
		this.label = label;
		this.getter = getter;
		this.setter = setter;
	}

	public String getName() { return name; }
	public String getLabel() { return label; }
	public Object getValue() { return getter.get(); }
	public void setValue(String value) { setter.accept(value); }
}
