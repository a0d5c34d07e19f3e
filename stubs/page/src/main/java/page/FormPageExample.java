// STAND-IN for a compiled page of the template engine (the engine's page runtime is not in the build):
// it does what a compiled page does with the form tags, and no more.
package page;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.QueryFunction;
import coldfusion.sql.QueryTable;

/**
 * Runs a page described one line a statement, and prints its HTML:
 * <pre>
 * FORM.name=value | CGI.name=value      values of the built-in scopes
 * query NAME col1,col2,...              a query in the page's variables, then one line a row:
 * row v1,v2,...
 * form|input|select|grid|gridcolumn|gridrow|window attr=value attr="a value" ...   a tag (form, select,
 *                                       grid and window take a body)
 * end                                   ends the innermost tag with a body
 * output NAME                           writes the page variable's value
 * anything else                         text of the page (or of the tag's body)
 * </pre>
 */
public class FormPageExample {

	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=(\"([^\"]*)\"|(\\S*))");
	static final Map<String, String> TAGS = new LinkedHashMap<String, String>();
	static {
		TAGS.put("form", "coldfusion.tagext.html.form.FormTag");
		TAGS.put("input", "coldfusion.tagext.html.form.InputTag");
		TAGS.put("select", "coldfusion.tagext.html.form.SelectTag");
		TAGS.put("grid", "coldfusion.tagext.html.form.GridTag");
		TAGS.put("gridcolumn", "coldfusion.tagext.html.form.GridColumnTag");
		TAGS.put("gridrow", "coldfusion.tagext.html.form.GridRowTag");
		TAGS.put("window", "coldfusion.tagext.html.ajax.WindowTag");
	}

	private final NeoPageContext pageContext;
	private final Deque<Tag> open = new ArrayDeque<Tag>();
	private QueryTable query;
	private final Map<QueryTable, String[]> columnNames = new java.util.IdentityHashMap<QueryTable, String[]>();

	FormPageExample(Writer out, Map<String, String> form, Map<String, String> cgi) {
		pageContext = new NeoPageContext(out, form, cgi);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("usage: FormPageExample <page file>");
			return;
		}
		PrintWriter out = new PrintWriter(System.out);
		try {
			run(new BufferedReader(new FileReader(args[0])), out);
		} catch (RuntimeException e) {
			out.flush();
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
		out.flush();
	}

	/** Runs the page's lines, writing its HTML. */
	public static void run(BufferedReader page, Writer out) throws Exception {
		Map<String, String> form = new TreeMap<String, String>(), cgi = new TreeMap<String, String>();
		java.util.List<String> lines = new java.util.ArrayList<String>();
		for (String line; (line = page.readLine()) != null;) {
			if (line.startsWith("FORM.") || line.startsWith("CGI.")) {
				int eq = line.indexOf('=');
				(line.startsWith("FORM.") ? form : cgi).put(line.substring(line.indexOf('.') + 1, eq), line.substring(eq + 1));
			} else
				lines.add(line);
		}
		FormPageExample example = new FormPageExample(out, form, cgi);
		for (String line : lines)
			example.statement(line);
		example.pageContext.release();
	}

	private void statement(String line) throws Exception {
		String word = line.trim().split("\\s+", 2)[0];
		String rest = line.trim().substring(word.length()).trim();
		if (word.equals("query")) {
			String[] parts = rest.split("\\s+", 2);
			query = QueryFunction.QueryNew(parts[1]);
			columnNames.put(query, parts[1].split(","));
			pageContext.setAttribute(parts[0], query);
		} else if (word.equals("row")) {
			QueryFunction.QueryAddRow(query);
			String[] names = columnNames.get(query);
			String[] values = rest.split(",", -1);
			for (int i = 0; i < names.length && i < values.length; i++)
				QueryFunction.QuerySetCell(query, names[i], values[i]);
		} else if (word.equals("output")) {
			pageContext.getOut().write(String.valueOf(pageContext.findAttribute(rest)) + "\n");
		} else if (word.equals("end")) {
			end(open.pop());
		} else if (TAGS.containsKey(word)) {
			start(word, rest);
		} else {
			pageContext.getOut().write(line + "\n");
		}
	}


	/** The tag's start: page context, parent, attribute setters, doStartTag, and its body pushed. */
	private void start(String name, String attributes) throws Exception {
		Tag tag = (Tag) Class.forName(TAGS.get(name)).getDeclaredConstructor().newInstance();
		tag.setPageContext(pageContext);
		tag.setParent(open.peek());
		Map<String, Object> others = new LinkedHashMap<String, Object>();
		Matcher m = ATTRIBUTE.matcher(attributes);
		while (m.find()) {
			String value = m.group(3) != null ? m.group(3) : m.group(4);
			if (!set(tag, m.group(1), value))
				others.put(m.group(1).toUpperCase(), value);
		}
		if (!others.isEmpty())
			set(tag, "attributecollection", others);
		int mode = tag.doStartTag();
		if (mode == Tag.SKIP_BODY) {
			tag.doEndTag();
			return;
		}
		if (mode == BodyTag.EVAL_BODY_BUFFERED) {
			BodyContent body = pageContext.pushBody();
			((BodyTag) tag).setBodyContent(body);
			((BodyTag) tag).doInitBody();
		}
		open.push(tag);
	}

	/** The tag's end: doAfterBody for a body tag, the body popped, doEndTag. */
	private void end(Tag tag) throws Exception {
		if (tag instanceof BodyTag && pageContext.getOut() instanceof BodyContent) {
			((BodyTag) tag).doAfterBody();
			pageContext.popBody();
		}
		tag.doEndTag();
	}

	/** Calls the attribute's setter, as the compiler resolves it; false where the tag has none. */
	private static boolean set(Tag tag, String attribute, Object value) throws Exception {
		for (Method method : tag.getClass().getMethods()) {
			if (!method.getName().equalsIgnoreCase("set" + attribute) || method.getParameterCount() != 1)
				continue;
			Class<?> type = method.getParameterTypes()[0];
			Object arg = value;
			if (type == boolean.class)
				arg = value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("yes");
			else if (type == int.class)
				arg = Integer.parseInt(value.toString());
			else if (!type.isInstance(value))
				continue;
			try {
				method.invoke(tag, arg);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
			return true;
		}
		return false;
	}
}
