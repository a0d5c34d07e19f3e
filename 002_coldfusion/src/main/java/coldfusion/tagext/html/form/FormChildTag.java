package coldfusion.tagext.html.form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.sql.QueryTable;

/**
 * The base of the tags that live inside a form: their shared attributes, the form they belong to and the
 * writer they write to. The form is found when the parent is set, as the attribute setters read it.
 */
public abstract class FormChildTag implements Tag {

	private final Class formClass;
	private Tag parent;

	protected PageContext pageContext;

	protected FormTag _parentFormTag;
	protected FormTag _parent;
	protected JspWriter out;
	protected BodyContent bodyContent;

	/** The other attributes, written as they are into the element; names without regard to case. */
	protected Map<String, Object> props = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	protected String name;
	protected String value = "";
	protected String type = "TEXT";
	protected String label;
	protected boolean required;
	protected String message;
	protected String validate = "";
	protected String pattern;
	protected Object min;
	protected Object max;
	protected int maxLength = -1;
	protected String onError;
	protected String onValidate;
	protected boolean validateAt_onBlur;
	protected boolean validateAt_onSubmit = true;
	protected boolean validateAt_onServer;
	protected String bind;
	protected String onBindError;
	protected boolean bindOnLoad;
	protected String bindAttribute = "value";
	protected String width;
	protected String height;

	protected FormChildTag(Class formClass) {
		this.formClass = formClass;
	}

	@Override
	public void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
		out = pageContext.getOut();
	}

	@Override
	public void setParent(Tag parent) {
		this.parent = parent;
		_parentFormTag = (FormTag) TagSupport.findAncestorWithClass(this, formClass);
		if (_parentFormTag == null)
			throw new ApplicationException("The tag " + getClass().getSimpleName() + " must be nested inside a form tag.");
	}

	/** For the tags with a body: the content the page hands them. */
	public void setBodyContent(BodyContent bodyContent) {
		this.bodyContent = bodyContent;
	}

	public void doInitBody() throws JspException {
	}

	@Override
	public Tag getParent() {
		return parent;
	}

	/** The form that collects this tag's data. */
	protected FormTag findFormParent() {
		return _parentFormTag;
	}

	public FormTag getParentFormTag() {
		return _parentFormTag;
	}

	/**
	 * Puts the query into the form's cache for the rich-client form.
	 * @return the id it is cached under
	 */
	protected String populateFormCache(QueryTable query) {
		String cacheId = "__cfform_" + _parentFormTag.name + "_" + name;
		_parentFormTag.addFormCacheItem(cacheId, query);
		return cacheId;
	}

	public void setName(String name) { this.name = name; }
	public void setValue(String value) { this.value = value; }
	public void setType(String type) { this.type = type.toUpperCase(); }
	public void setLabel(String label) { this.label = label; }
	public void setRequired(boolean required) { this.required = required; }
	public void setMessage(String message) { this.message = message; }
	public void setPattern(String pattern) { this.pattern = pattern; }
	public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
	public void setOnError(String onError) { this.onError = onError; }
	public void setOnValidate(String onValidate) { this.onValidate = onValidate; }
	public void setBind(String bind) { this.bind = bind; }
	public void setOnBindError(String onBindError) { this.onBindError = onBindError; }
	public void setBindOnLoad(boolean bindOnLoad) { this.bindOnLoad = bindOnLoad; }
	public void setBindAttribute(String bindAttribute) { this.bindAttribute = bindAttribute; }
	public void setWidth(String width) { this.width = width; }
	public void setHeight(String height) { this.height = height; }
	public String getWidth() { return width; }
	public String getHeight() { return height; }
	public String getBind() { return bind; }
	public boolean getBindOnLoad() { return bindOnLoad; }
	public String getOnError() { return onError; }
	public boolean isOnErrorSet() { return onError != null; }

	public void setValidate(String validate) {
		this.validate = validate.trim().toUpperCase();
	}

	/** range="min,max": either end may be left out. */
	public void setRange(String range) {
		String[] ends = range.split(",", -1);
		min = ends[0].trim().isEmpty() ? null : ends[0].trim();
		max = ends.length < 2 || ends[1].trim().isEmpty() ? null : ends[1].trim();
	}

	/** validateAt: a list of onBlur, onSubmit and onServer. */
	public void setValidateat(String validateAt) {
		String list = "," + String.join(",", (List<String>) CFPage.ListToArray(validateAt.toUpperCase().replace(" ", ""))) + ",";
		validateAt_onBlur = list.contains(",ONBLUR,");
		validateAt_onSubmit = list.contains(",ONSUBMIT,");
		validateAt_onServer = list.contains(",ONSERVER,");
	}

	/** attributeCollection: attributes handed on in a structure go into the element as they are. */
	public void setAttributecollection(Map attributes) {
		for (Object key : attributes.keySet())
			props.put(key.toString(), attributes.get(key));
	}

	/**
	 * A date field's value as month/day/year, read from year-month-day or month/day/year; a value that is
	 * neither stays as it is.
	 */
	protected String parseDate(String date) {
		for (String format : new String[] { "yyyy-MM-dd", "MM/dd/yyyy" }) {
			try {
				SimpleDateFormat in = new SimpleDateFormat(format);
				in.setLenient(false);
				Date parsed = in.parse(date.trim());
				return new SimpleDateFormat("MM/dd/yyyy").format(parsed);
			} catch (ParseException e) {
			}
		}
		return date;
	}

	@Override
	public int doEndTag() throws JspException {
		props = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		name = null;
		value = "";
		type = "TEXT";
		label = null;
		required = false;
		message = null;
		validate = "";
		pattern = null;
		min = null;
		max = null;
		maxLength = -1;
		onError = null;
		onValidate = null;
		validateAt_onBlur = false;
		validateAt_onSubmit = true;
		validateAt_onServer = false;
		bind = null;
		onBindError = null;
		bindOnLoad = false;
		bindAttribute = "value";
		width = null;
		height = null;
		return EVAL_PAGE;
	}

	@Override
	public void release() {
	}
}
