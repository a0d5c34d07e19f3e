/*
 * Writes an HTML form and, at its end, the submit check for the fields inside it. doStartTag needs
 * a name and, in the HTML format, writes the cfform.js include and the opening form element, whose
 * onsubmit calls a generated function named _CF_check plus the form name. While the body runs,
 * child tags hand their data in through addChild, childrenWithMask and addFormCacheItem. doEndTag
 * then closes the form and builds that function from the collected children with an HtmlAssembler.
 * In the FLASH format, doStartTag creates an MxmlObject and doEndTag writes its compiled output.
 * In the XML format neither method writes anything.
 */
package coldfusion.tagext.html.form;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.validation.IllegalSwitchValueException;
import coldfusion.tagext.validation.RequiredAttributesException;

/**
 * The form tag: writes the HTML form around its child tags and, at its end, the script that checks the
 * children on submit. In the rich-client formats the children fill the form cache instead.
 */
public class FormTag extends TagSupport {

	/**
	 * setFormat accepts only these values, after trimming and uppercasing, and passes the list to
	 * the exception as the valid choices.
	 */
	static final List<String> FORMATS = List.of("HTML", "FLASH", "XML");
	/**
	 * Path prefix for the cfform.js and masks.js script includes.
	 */
	static final String SCRIPTS = "/CFIDE/scripts/";

	/**
	 * Always uppercase: setFormat stores it uppercased, so the exact equals tests in doStartTag
	 * and doEndTag match " html " as HTML.
	 */
	String format = "HTML";
	/**
	 * Required, and trimmed by setName. It is used for the form's name, the default id, the check
	 * function's name, each mask_register call and the child cache ids.
	 */
	String name;
	boolean preserveData;
	/**
	 * Set only for the FLASH format, in doStartTag; null otherwise.
	 */
	MxmlObject mxmlObject;
	FormChildTagData firstChild;
	/**
	 * When this list is non-empty, doEndTag adds the masks.js include and one mask_register call
	 * per entry, in list order.
	 */
	final List<InputTagData> childrenWithMask = new ArrayList<InputTagData>();
	/**
	 * Kept in the order children were added; the generated function checks them in that order.
	 */
	private final List<FormChildTagData> children = new ArrayList<FormChildTagData>();
	/**
	 * A second put under the same id replaces the earlier value but keeps its original position.
	 */
	private final Map<String, Object> formCache = new LinkedHashMap<String, Object>();
	/**
	 * Case-insensitive keys: "Class" followed by "CLASS" leaves one entry holding the later value.
	 * Entries are written in sorted key order.
	 */
	private final Map<String, Object> props = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private String id;
	private String action = "";
	private String method = "post";
	private boolean submitOnce;

	public void setName(String name) { this.name = name.trim(); }
	public void setId(String id) { this.id = id; }
	public void setAction(String action) { this.action = action; }
	public void setMethod(String method) { this.method = method; }
	public void setPreservedata(boolean preserveData) { this.preserveData = preserveData; }
	public void setSubmitOnce(boolean submitOnce) { this.submitOnce = submitOnce; }

	public void setFormat(String format) {
		// The value is checked before it is assigned, so a rejected value leaves the previous
		// format in place.
		if (!FORMATS.contains(format.trim().toUpperCase()))
			throw new IllegalSwitchValueException("CFForm", "Format", format, FORMATS);
		this.format = format.trim().toUpperCase();
	}

	/** attributeCollection: the other attributes, written as they are into the form element. */
	public void setAttributecollection(Map attributes) {
		for (Object key : attributes.keySet())
			props.put(key.toString(), attributes.get(key));
	}

	/** The form's id: its id attribute, or null. */
	public String getIdAttribute() {
		// Null when no id was given, while the written id attribute falls back to the name.
		return id;
	}

	void addChild(FormChildTagData child) {
		children.add(child);
	}

	/** A value for the rich-client form, under the field's name. */
	void addFormCacheItem(String field, Object value) {
		formCache.put(field, value);
	}

	@Override
	public int doStartTag() throws JspException {
		// Checked before any output is written, so a nameless form writes nothing.
		if (name == null)
			throw new RequiredAttributesException("CFFORM", "NAME");
		if (format.equals("FLASH"))
			mxmlObject = new MxmlObject();
		if (format.equals("HTML")) {
			try {
				JspWriter out = pageContext.getOut();
				out.write("<script type=\"text/javascript\" src=\"" + SCRIPTS + "cfform.js\"></script>\n");
				// The onsubmit returns whatever the generated function returns, so a false result
				// stops the submit.
				out.write("<form name=\"" + name + "\" id=\"" + (id == null ? name : id) + "\" action=\"" + action + "\" method=\""
						+ method + "\" onsubmit=\"return _CF_check" + name + "(this)\"");
				for (Map.Entry<String, Object> p : props.entrySet())
					out.write(" " + p.getKey().toLowerCase() + "=\"" + p.getValue() + "\"");
				out.write(">\n");
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		// The body is written straight into the same output for every format, so in HTML the
		// children land between the opening and closing form tags.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		if (format.equals("HTML")) {
			try {
				JspWriter out = pageContext.getOut();
				out.write("</form>\n");
				if (!childrenWithMask.isEmpty())
					out.write("<script type=\"text/javascript\" src=\"" + SCRIPTS + "masks.js\"></script>\n");
				HtmlAssembler html = HtmlAssembler.getInstance(pageContext, false);
				html.openScriptTag();
				html.appendContent("_CF_check" + name + " = function(_CF_this) {\n");
				// errors gathers the messages of failed checks that have no onError handler;
				// _CF_handled records that an onError handler ran.
				html.appendContent("  _CF_this.errors = [];\n  var _CF_handled = false;\n");
				for (FormChildTagData child : children) {
					// A child gets a check only if it is required, has a validate type with
					// onSubmit among its validateAt values, or has an onValidate function. A field
					// with validate INTEGER and validateAt onBlur that is not required is skipped
					// here.
					if (!(child.required || (child.validate.length() > 0 && child.validateAtSubmit) || child.onValidate != null))
						continue;
					// Without a message, a field named qty gets 'Error in qty.'.
					String message = HtmlAssembler.singleQuote(child.message == null ? "Error in " + child.name + "." : child.message);
					String quotedName = HtmlAssembler.singleQuote(child.name);
					String field = "_CF_this.elements[" + quotedName + "]";
					// An onValidate function replaces the built-in check and receives the form,
					// the element and its value.
					if (child.onValidate != null)
						html.appendContent("  if (!" + child.onValidate + "(_CF_this, " + field + ", " + field + ".value)) ");
					else
						html.appendContent("  if (!_CF_checkField(_CF_this, " + quotedName + ", ")
								.appendContent(child.type, true).appendContent(", " + child.required + ", ").appendContent(child.validate, true)
								.appendContent(", " + message + ", ").appendContent(child.pattern, true).appendContent(", " + child.min + ", "
										+ child.max + ", " + child.maxLength + ")) ");
					// A failing check calls onError with the message and marks the submit as
					// handled. Otherwise the message is queued for one combined alert.
					if (child.onError != null)
						html.appendContent("{ " + child.onError + "(_CF_this, " + quotedName + ", " + field
								+ ".value, " + message + "); _CF_handled = true; }\n");
					else
						html.appendContent("_CF_this.errors.push(" + message + ");\n");
				}
				// Collected errors are alerted together and block the submit.
				html.appendContent("  if (_CF_this.errors.length > 0) { _CF_onErrorAlert(_CF_this.errors); return false; }\n");
				// Blocks the submit even when every failure went to an onError handler.
				html.appendContent("  if (_CF_handled) return false;\n");
				// The first submit that passes the checks sets the flag on the form object; any
				// later submit returns false.
				if (submitOnce)
					html.appendContent("  if (_CF_this.submitted) return false;\n  _CF_this.submitted = true;\n");
				html.appendContent("  return true;\n};\n");
				for (InputTagData masked : childrenWithMask)
					html.appendContent("mask_register(").appendContent(name, true).appendContent(", ").appendContent(masked.name, true)
							.appendContent(", ").appendContent(masked.mask, true).appendContent(");\n");
				html.closeScriptTag();
				html.writeHtml(out);
				html.writeHead(out);
			} catch (IOException e) {
				throw new JspException(e);
			}
		} else if (format.equals("FLASH")) {
			try {
				pageContext.getOut().write(new MxmlOutput().compile(pageContext, mxmlObject));
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		return EVAL_PAGE;
	}
}
