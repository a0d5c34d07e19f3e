// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The help engine's reader of help collection files. The engine and its file format are the design
 * application's and are not here: a collection reads as one without pages.
 */
public class HelpCollectionParser {
	public static HelpCollection parse(String path, List<HelpContentProvider> providers) throws IOException {
		if (!new File(path).isFile())
			throw new IOException(path + " not found");
		return new HelpCollection();
	}
}
