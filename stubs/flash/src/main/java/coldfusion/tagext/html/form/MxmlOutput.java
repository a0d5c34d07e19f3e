// STAND-IN for the rich-client (Flash) form compiler, which can't be had: it keeps the MXML source where the
// compiled movie would go and writes the markup that embeds the movie.
package coldfusion.tagext.html.form;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.jsp.PageContext;

public class MxmlOutput {

	/**
	 * "Compiles" the MXML document (the object's text) into a movie named by the document's hash, and
	 * returns the markup that shows the movie.
	 */
	public String compile(PageContext pageContext, Object mxml) throws IOException {
		String source = mxml.toString();
		String movie = Integer.toHexString(source.hashCode());
		File dir = new File(System.getProperty("java.io.tmpdir"), "flashforms");
		dir.mkdirs();
		Files.write(new File(dir, movie + ".mxml").toPath(), source.getBytes(StandardCharsets.UTF_8));
		return "<object type=\"application/x-shockwave-flash\" data=\"/CFIDE/flashforms/" + movie + ".swf\">\n"
				+ "<param name=\"movie\" value=\"/CFIDE/flashforms/" + movie + ".swf\" />\n</object>\n";
	}
}
