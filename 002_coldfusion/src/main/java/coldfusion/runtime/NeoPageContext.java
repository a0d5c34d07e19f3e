/*
 * Holds one page's output and variables without a servlet container. The constructor wraps the
 * response writer and fills the FORM and CGI scopes from the given maps. pushBody saves the
 * current writer on a stack and makes a body content the writer that getOut returns; popBody
 * restores the saved one. release unwinds any bodies still pushed and then flushes. The attribute
 * methods ignore their scope argument and all work on the single VARIABLES scope, while the
 * container-only methods throw.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * A page's context: its writer and the body contents pushed over it, its variables (the page attributes)
 * and its built-in FORM and CGI scopes. It serves one page outside a servlet container, so the request,
 * response, session and servlet parts are not there.
 */
public class NeoPageContext extends PageContext {

	private final Scope variables = new Scope();
	private final Scope form = new Scope();
	/** CGI: a variable that the request does not carry reads as an empty string. */
	private final Scope cgi = new Scope() {
		@Override
		public Object get(Object key) {
			// Scope compares keys without regard to case, so "http_host" finds "HTTP_HOST"; a key
			// stored with a null value also reads as "".
			Object value = super.get(key);
			return value == null ? "" : value;
		}
	};
	/**
	 * The writers under the current one, innermost on top; it is empty while out is the writer
	 * made in the constructor.
	 */
	private final Deque<JspWriter> writers = new ArrayDeque<JspWriter>();
	private JspWriter out;

	public NeoPageContext(Writer response, Map<String, ?> formValues, Map<String, ?> cgiValues) {
		out = new NeoJspWriter(response);
		form.putAll(formValues);
		// Put after putAll, so it replaces a submitted field of any case named fieldnames; e.g.
		// fields a and b give "a,b", and an empty form gets no FIELDNAMES.
		if (!formValues.isEmpty())
			form.put("FIELDNAMES", String.join(",", formValues.keySet()));
		cgi.putAll(cgiValues);
	}

	/**
	 * The built-in scope of that name (FORM, CGI or VARIABLES); null for any other.
	 */
	public Scope SymTab_findBuiltinScope(String name) {
		// Upper-casing lets "form", "Form" and "FORM" all match.
		switch (name.toUpperCase()) {
		case "FORM": return form;
		case "CGI": return cgi;
		case "VARIABLES": return variables;
		default: return null;
		}
	}

	@Override
	public JspWriter getOut() {
		return out;
	}

	@Override
	public BodyContent pushBody() {
		// The current writer is saved first so that popBody can make it current again.
		writers.push(out);
		// A body content pushed over another body content is made by that one; over the response
		// writer a new NeoBodyContent wraps it.
		NeoBodyContent body = out instanceof NeoBodyContent ? ((NeoBodyContent) out).pushBody() : new NeoBodyContent(out);
		out = body;
		return body;
	}

	@Override
	public JspWriter popBody() {
		// ArrayDeque.pop throws NoSuchElementException when more bodies are popped than were
		// pushed.
		out = writers.pop();
		return out;
	}

	@Override
	public void release() {
		try {
			// Pops every body left open, so out is the constructor's writer by the time it is
			// flushed.
			while (!writers.isEmpty())
				popBody();
			out.flush();
		} catch (IOException e) {
			// release declares no checked exception, so the IOException is wrapped.
			throw new coldfusion.util.RuntimeWrapper(e);
		}
	}

	/**
	 * Every attribute setter, getter and remover ignores the scope argument and uses VARIABLES,
	 * whose names are case-insensitive.
	 */
	@Override public void setAttribute(String name, Object value) { variables.put(name, value); }
	@Override public void setAttribute(String name, Object value, int scope) { variables.put(name, value); }
	@Override public Object getAttribute(String name) { return variables.get(name); }
	@Override public Object getAttribute(String name, int scope) { return variables.get(name); }
	@Override public Object findAttribute(String name) { return variables.get(name); }
	@Override public void removeAttribute(String name) { variables.remove(name); }
	@Override public void removeAttribute(String name, int scope) { variables.remove(name); }

	@Override
	public int getAttributesScope(String name) {
		// Any name held is reported as page scope; a missing name gives 0.
		return variables.containsKey(name) ? PAGE_SCOPE : 0;
	}

	@Override
	public Enumeration<String> getAttributeNamesInScope(int scope) {
		// Whatever scope is asked, this gives the VARIABLES names in case-insensitive sorted
		// order.
		return Collections.enumeration(variables.keySet());
	}

	/**
	 * Gives the one exception that each container-only method below throws.
	 */
	private static UnsupportedOperationException outsideContainer() {
		return new UnsupportedOperationException("this page runs outside a servlet container");
	}

	@Override public void initialize(Servlet s, ServletRequest q, ServletResponse r, String e, boolean n, int b, boolean a) { throw outsideContainer(); }
	@Override public HttpSession getSession() { throw outsideContainer(); }
	@Override public Object getPage() { throw outsideContainer(); }
	@Override public ServletRequest getRequest() { throw outsideContainer(); }
	@Override public ServletResponse getResponse() { throw outsideContainer(); }
	@Override public Exception getException() { throw outsideContainer(); }
	@Override public ServletConfig getServletConfig() { throw outsideContainer(); }
	@Override public ServletContext getServletContext() { throw outsideContainer(); }
	@Override public void forward(String path) { throw outsideContainer(); }
	@Override public void include(String path) { throw outsideContainer(); }
	@Override public void include(String path, boolean flush) { throw outsideContainer(); }
	@Override public void handlePageException(Exception e) { throw outsideContainer(); }
	@Override public void handlePageException(Throwable t) { throw outsideContainer(); }
	@Override public ExpressionEvaluator getExpressionEvaluator() { throw outsideContainer(); }
	@Override public VariableResolver getVariableResolver() { throw outsideContainer(); }
	@Override public ELContext getELContext() { throw outsideContainer(); }
}
