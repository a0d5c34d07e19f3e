// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

/** A help page of a collection. */
public class HelpTopic {
	private final String name;
	private final String contents;

	public HelpTopic(String name, String contents) {
		this.name = name;
		this.contents = contents;
	}

	public String getName() { return name; }
	public String getContents() { return contents; }
}
