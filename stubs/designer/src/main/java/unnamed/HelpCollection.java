// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The help pages of a collection file. */
public class HelpCollection {
	private final List<HelpTopic> topics = new ArrayList<HelpTopic>();

	public List<HelpTopic> getTopics() {
		return topics;
	}
}
