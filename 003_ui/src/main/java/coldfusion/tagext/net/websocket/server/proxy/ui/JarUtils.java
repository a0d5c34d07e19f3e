/*
 * Copies one named entry out of a jar, or out of a class folder when the path is a directory, to a
 * destination file. It creates the file's parent folders and replaces any existing file.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/***
 * Reads files out of the tool's jar (or out of its class folder, when run from one).
 */
class JarUtils {

	private final String jarPath;

	JarUtils(String jarPath) {
		this.jarPath = jarPath;
	}

	void extractToFile(String entry, String dest) throws IOException {
		File jar = new File(jarPath);
		if (jar.isDirectory()) {
			// In a folder the entry name is read as a path relative to that folder.
			try (InputStream in = new FileInputStream(new File(jar, entry))) {
				copy(in, dest);
			}
			return;
		}
		try (JarFile jf = new JarFile(jar)) {
			ZipEntry ze = jf.getEntry(entry);
			// JarFile.getEntry gives null for an absent name, so this turns it into a clear error.
			if (ze == null)
				throw new FileNotFoundException(entry + " is not in " + jarPath);
			try (InputStream in = jf.getInputStream(ze)) {
				copy(in, dest);
			}
		}
	}

	private static void copy(InputStream in, String dest) throws IOException {
		File out = new File(dest);
		// A bare file name has no parent folder to create.
		if (out.getParentFile() != null)
			out.getParentFile().mkdirs();
		Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
