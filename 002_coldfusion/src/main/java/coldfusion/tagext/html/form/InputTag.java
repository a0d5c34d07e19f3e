/*
 * Renders one form input field and registers it with its enclosing form. The setters trim or
 * validate attributes, and several read _parentFormTag, so the parent form must be known before
 * they run. doStartTag may restore a submitted value from the FORM scope, then hands the parent
 * form an InputTagData built from this tag. For HTML forms it then writes the input element and
 * its scripts through an HtmlAssembler; for MXML or FLASH forms it only records the field's value
 * in the form cache. doEndTag puts every field declared here back to its initial value, so the
 * instance starts clean for its next use.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.server.StringFormatter;
import coldfusion.tagext.html.ajax.AutosuggestHelper;
import coldfusion.tagext.html.ajax.BindProcessor;
import coldfusion.tagext.html.ajax.DateFieldHelper;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.ajax.TooltipTag;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.tagext.validation.IllegalSwitchValueException;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 *
 * This class implements the methods to process the CFINPUT tag.
 * The doStartTag method has the logic to generate the Html markup.
 * */
public class InputTag extends FormChildTag
{

	// CFINPUT-specific attributes
	protected String onBlur;
	/**
	 * Holds a value only when setMask was given non-blank text. For TEXT inputs it adds the mask
	 * focus, key and blur handlers and places the field in the parent's childrenWithMask.
	 */
	protected String mask;
	protected String tooltip;
	protected String sourcefortooltip;
	protected String autosuggest;
	protected String delimiter;
	/**
	 * -1 stands for "not given" for both autosuggest numbers, and doEndTag restores it.
	 */
	protected int autosuggestminlength = -1;
	protected int autosuggestbinddelay = -1;
	/**
	 * The default of 10 is also what doEndTag restores.
	 */
	protected int maxresultsdisplayed  = 10;
	protected boolean typeahead        = false;
	protected boolean showautosuggestloadingicon = true;
	/**
	 * Computed in doStartTag from props "id", falling back to name. It is the id used for the
	 * required flag, tooltip, bind and autosuggest set-up.
	 */
	protected String tagId;
	protected boolean matchContains    = false;	
	/**
	 * Set by every setValue call, including the one doStartTag makes when restoring data. A RADIO
	 * input without it fails in doStartTag.
	 */
	private boolean valueset            = false;

	public class InvalidAutoSuggestTypeException extends TagValidationException { }
	public class InvalidDelimterUsageException extends TagValidationException { }
	
	public static final String CF_SETSUBMITCLICKED_FUNC="ColdFusion.setSubmitClicked(";

	/**
	 * Upper-case type names. FILE is listed here but not in flashFieldTypes.
	 */
	public static final ArrayList<String> htmlFieldTypes = new ArrayList<String>(10);

	static
	{
		htmlFieldTypes.add("TEXT");
		htmlFieldTypes.add("PASSWORD");
		htmlFieldTypes.add("HIDDEN");
		htmlFieldTypes.add("FILE");
		htmlFieldTypes.add("CHECKBOX");
		htmlFieldTypes.add("RADIO");
		htmlFieldTypes.add("BUTTON");
		htmlFieldTypes.add("SUBMIT");
		htmlFieldTypes.add("RESET");
		htmlFieldTypes.add("IMAGE");
		htmlFieldTypes.add("DATEFIELD");
	}

	/**
	 * setType checks against this list only when the form format is FLASH, so a FILE input in a
	 * Flash form is rejected.
	 */
	public static final ArrayList<String> flashFieldTypes = new ArrayList<String>(10);

	static
	{
		flashFieldTypes.add("TEXT");
		flashFieldTypes.add("PASSWORD");
		flashFieldTypes.add("HIDDEN");
		flashFieldTypes.add("CHECKBOX");
		flashFieldTypes.add("RADIO");
		flashFieldTypes.add("BUTTON");
		flashFieldTypes.add("SUBMIT");
		flashFieldTypes.add("RESET");
		flashFieldTypes.add("IMAGE");
		flashFieldTypes.add("DATEFIELD");
	}

	/**
	 * setValidateat checks each list element against these names after trimming and upper-casing
	 * it.
	 */
	public static final ArrayList<String> validateAtTypes = new ArrayList<String>(3);
	static
	{
		validateAtTypes.add("ONBLUR"); 
		validateAtTypes.add("ONSUBMIT"); 
		validateAtTypes.add("ONSERVER"); 
	}

	private static Logger logger = CFLogs.SERVER_LOG;

	/*
	 * Constructor.
	 */
	public InputTag()
	{
		super(FormTag.class);
	}

	public void setName(String name)
	{
		super.setName(name.trim());
	}

	public void setLabel (String label)
	{
		super.setLabel(label.trim());
	}

	public void setValue(String value)
	{
		// HTML forms keep the value escaped by htmlEditFormat because it is written straight into
		// value="..." later. Other formats keep the raw text.
		if(_parentFormTag.format.equalsIgnoreCase("html"))
		{
			super.setValue(StringFormatter.htmlEditFormat(value, 2.0, true));
		}
		else
		{
			super.setValue(value);
		}
		valueset = true;
	}
	
	public String getValue()
	{
		return value;
		
	}

	public void setTooltip(String tooltip)
	{
		this.tooltip= tooltip;
	}

	public void setSourcefortooltip(String tooltipsource)
	{
		this.sourcefortooltip= tooltipsource;
	}

	public void setType(String type)
	{
		super.setType(type.trim());

		// The check reads this.type as the superclass stored it, while the exception reports the
		// argument as passed.
		if(_parentFormTag.format.trim().equalsIgnoreCase("FLASH"))
		{
			if(flashFieldTypes.indexOf(this.type) == -1)
			{
				throw new IllegalSwitchValueException("CFInput", "Type", type, flashFieldTypes);
			}
		}
	}

	public void setPattern(String pattern)
	{
		super.setPattern(pattern.trim());
	}

	public void setMask(String mask)
	{
		// Blank or whitespace-only masks are ignored, so mask stays null. A non-blank mask is
		// stored untrimmed.
		if(mask.trim().length() > 0)
		{
			this.mask = mask;
		}
	}

	public void setMaxLength(int maxLength)
	{
		super.setMaxLength(maxLength);
	}

	public void setMaxresultsdisplayed(int maxresultsdisplayed)
	{
		this.maxresultsdisplayed = maxresultsdisplayed;
	}

	public void setTypeahead(boolean typeahead)
	{
		this.typeahead = typeahead;
	}

	public void setRange(String range)
	{
		super.setRange(range);
	}

	public void setRequired(boolean required)
	{
		super.setRequired(required);
	}

	public void setMessage(String message)
	{
		super.setMessage(message);
	}

	public void setOnerror(String onError)
	{
		super.setOnError(onError);
	}

	public void setOnValidate(String onValidate)
	{
		super.setOnValidate(onValidate);
	}

	public void setValidate(String validate)
	{
		super.setValidate(validate);

		// SUBMITONCE anywhere in the validate string flags the parent form. doStartTag later
		// rejects it unless type is SUBMIT or IMAGE.
		if(this.validate.indexOf("SUBMITONCE") != -1)
		{
			_parentFormTag.setSubmitOnce(true);
		}
	}

	public void setValidateat(String validateAt)
	{
		// Every element must match. For example, "onBlur, onSubmit" passes as ONBLUR and ONSUBMIT,
		// while "onBlur,onChange" throws and reports the whole original string.
		List values = CFPage.ListToArray(validateAt);
		for (int i=0; i<values.size(); i++)
		{
			if (validateAtTypes.indexOf(values.get(i).toString().trim().toUpperCase()) == -1)
			{
				throw new IllegalSwitchValueException("CFInput", "ValidateAt", validateAt, validateAtTypes);
			}
		}

		super.setValidateat(validateAt);
	}

	public void setBind(String bind)
	{
		// A blank bind is ignored, so no bind processing is triggered by it.
		if(bind.trim().length() > 0)
		{
			super.setBind(bind);
		}
	}
	public void setOnBindError(String onBindError)
	{
		super.setOnBindError(onBindError);
	}
	public void setBindOnLoad(boolean bindOnLoad)
	{
		super.setBindOnLoad(bindOnLoad);
	}
	public void setBindAttribute(String bindAttribute)
	{
		super.setBindAttribute(bindAttribute);
	}

	public void setAutosuggest (String autosuggest)
	{
		this.autosuggest = autosuggest;
	}
	
	public String getAutosuggest ()
	{
		return this.autosuggest;
	}
	
	public void setDelimiter (String delimiter)
	{
		this.delimiter = delimiter;
	}
	public String getDelimiter ()
	{
		return this.delimiter;
	}

	public boolean isMatchContains()
	{
		return matchContains;
	}

	public void setMatchContains(boolean matchContains)
	{
		this.matchContains = matchContains;
	}

	public void setAutosuggestbinddelay (int autosuggestbinddelay)
	{
		this.autosuggestbinddelay = autosuggestbinddelay;
	}
	public int getAutosuggestbinddelay ()
	{
		return autosuggestbinddelay;
	}
	public int getAutosuggestminlength()
	{
		return this.autosuggestminlength;
	}
	public void setAutosuggestminlength(int autosuggestminlength)
	{
		this.autosuggestminlength = autosuggestminlength;
	}
	public void setShowautosuggestloadingicon(boolean showautosuggestloadingicon)
	{
		this.showautosuggestloadingicon = showautosuggestloadingicon;
	}
	public boolean isShowautosuggestloadingicon()
	{
		return this.showautosuggestloadingicon;
	}
	public int getMaxresultsdisplayed()
	{
		return maxresultsdisplayed;
	}
	public boolean isTypeahead()
	{
		return typeahead;
	}

	public void setAttributecollection(Map attributes)
	{

		// ONBLUR is moved into the onBlur field so doStartTag can combine it with the mask and
		// validation handlers. It is removed from the map before the map reaches the superclass,
		// except when the format is exactly "FLASH".
		if (attributes.containsKey("ONBLUR"))
		{
			String onBlur = attributes.get("ONBLUR").toString();
			this.onBlur = onBlur;

			if(!_parentFormTag.format.equals("FLASH"))
			{
				attributes.remove("ONBLUR");
			}
		}
		super.setAttributecollection(attributes);

	}

	public String getTagId() {
		return tagId;
	}

	public int doStartTag() throws JspException
	{
		// A radio button must have an explicit value. A checkbox or radio with no label takes its
		// value as label.
		if (type.equals("CHECKBOX") || type.equals("RADIO"))
		{
			if (type.equals("RADIO") && !valueset)
			{
				throw new RequiredAttributesException("CFINPUT", "VALUE");
			}

			if (label == null)
			{

				setLabel(value);
			}
		}

		// With preserveData, a submitted FORM scope entry under this field's name overrides the
		// checked state or value.
		if (_parentFormTag.preserveData)
		{
			Scope scope = ((NeoPageContext)pageContext).SymTab_findBuiltinScope("FORM");
			if (scope.containsKey(name))
			{
				String val = scope.get(name).toString();

				if (type.equals("RADIO"))
				{
					// Both forms are compared because in HTML forms the stored value was escaped
					// by setValue. A submitted "a&b" still matches a stored "a&amp;b".
					if (value.equalsIgnoreCase(val) || value.equalsIgnoreCase(StringFormatter.htmlEditFormat(val, 2.0, true)))
					{
						props.put("checked", "checked");
					}
					else
					{
						props.remove("checked");
					}
				}
				else if (type.equals("CHECKBOX"))
				{
					// Any submitted value except the exact string "false" checks the box.
					if (!val.equals("false"))
					{
						props.put("checked", "checked");
					}
				}
				else if (type.equals("TEXT") || type.equalsIgnoreCase("HIDDEN") || type.equals("PASSWORD") || type.equals("FILE") || type.equals("DATEFIELD"))
				{

					// Goes through setValue, so the restored text is escaped again for HTML forms
					// and valueset becomes true.
					setValue(val);
				}

			}
			else if (type.equals("CHECKBOX") && scope.containsKey("FIELDNAMES"))
			{
				if (scope.containsKey(name))
				{
				   props.put("checked", "checked");
				}
				else
				{
				   props.remove("checked");
				}
			}
		}

		// A non-empty DATEFIELD value is normalised by parseDate before it is rendered or
		// registered.
		if (type.equals("DATEFIELD") && value.length() > 0)
		{
			value = parseDate(value);
		}

		if (props.get("id") == null)
		{
			tagId = name;
		}
		else
		{
			tagId = Cast._String(props.get("id"));
		}
		// The parent form receives an InputTagData built from this tag. The first one registered
		// becomes firstChild, and masked TEXT inputs are also added to childrenWithMask.
		InputTagData tagCopy = new InputTagData (this);
		_parent = findFormParent();
		_parent.addChild(tagCopy);
		if (mask != null && type.equals("TEXT"))
		{
			_parentFormTag.childrenWithMask.add(tagCopy);
		}
		if (_parentFormTag.firstChild == null)
			_parentFormTag.firstChild = tagCopy;
		// These attribute checks run only after the tag has been registered with the parent.
		if (validate.indexOf("SUBMITONCE") != -1 && !(type.equals("SUBMIT") || type.equals("IMAGE")))
		{
			throw new IllegalAttributeValueException("CFINPUT", "Validate", "SubmitOnce validation type is only valid when type='submit'.");
		}
		// Formats other than HTML accept plain binds but throw for expressions that BindProcessor
		// recognises as AJAX binds.
		if (!_parentFormTag.format.equals ("HTML") && bind != null)
		{
			if (BindProcessor.isAJAXBind (bind.trim()))
			{
				throw new IllegalAttributeValueException("CFINPUT", "Validate", "AJAX bind expressions can only be used in HTML forms.");
			}
		}
		if (_parentFormTag.format.equals("HTML"))
		{
			// The assembler starts with the false flag. It is switched to the true-flag instance
			// when autosuggest or datefield set-up is needed before the markup is written.
			HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
			try
			{
				if(autosuggest != null && type.equals("TEXT"))
				{
					htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
					AutosuggestHelper.setUpPreAutosuggest(tagId, this, pageContext);
				}
				if (type.equalsIgnoreCase("DATEFIELD"))
				{
					htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
					DateFieldHelper.setUpPreDatefield(this, pageContext);
				}
				// The name is always written. An id equal to the name is added only when props has
				// no id of its own.
				htmlAssembler.appendContent("<input name=\"").appendContent(name).appendContent("\"");
				
				//dont add id field when it is already present in props
				if(!props.containsKey("id"))
					htmlAssembler.appendContent(" id=\"").appendContent(name).appendContent("\" ");
				if (type.length() > 0)
				{
					// The type is written in lower case, except DATEFIELD, which renders as a
					// plain text input.
					String htmlType = type.toLowerCase();
					if (type.equalsIgnoreCase("DATEFIELD"))
					   htmlType = "text";
					htmlAssembler.appendContent(" type=\"").appendContent(htmlType).appendContent("\"");
				}

				// An empty value is omitted rather than written as value="".
				if (value.length() > 0)
				{
					htmlAssembler.appendContent(" value=\"").appendContent(value).appendContent("\"");
				}


				// maxlength is written only when positive.
				if(maxLength > 0)
				{

					htmlAssembler.appendContent(" maxlength=\"").appendContent(String.valueOf(maxLength)).appendContent("\" ");
				}

				
				// Merges a user class into the autosuggest class, e.g. class="wide" becomes
				// class="autosuggestinput wide". Removing it from props keeps the loop below from
				// writing a second class attribute.
				if (autosuggest != null && type.equals("TEXT"))
				{
					Object cssClass = props.get("class");
					htmlAssembler.appendContent(" class=\"").appendContent("autosuggestinput");
					if (cssClass != null)
					{
						htmlAssembler.appendContent (" ").appendContent(cssClass.toString());
						//do not add class separately,insert it in autosuggestinput. 
						props.remove("class");
					}
					htmlAssembler.appendContent("\" ");
				}
				if (type.equalsIgnoreCase("DATEFIELD"))
				{
					Object cssClass = props.get("class");
					htmlAssembler.appendContent(" class=\"").appendContent("datefieldinput");
					
					if (cssClass != null)
					{
						htmlAssembler.appendContent (" ").appendContent(cssClass.toString());
						//do not add class separately,insert it in datefieldinput. 
						props.remove("class");
					}
					htmlAssembler.appendContent("\" ");
				}

				// Each remaining prop is written as a lower-cased attribute, and props whose text
				// is empty are skipped.
				Iterator keys = props.keySet().iterator();

				while (keys.hasNext())
				{
					String thisKey = String.valueOf(keys.next()).toLowerCase();
					String thisValue = String.valueOf(props.get(thisKey));
					if (thisValue.length() > 0)
					{
						htmlAssembler.appendContent(" ").appendContent(thisKey.toLowerCase()).appendContent("=\"").appendContent(thisValue).appendContent("\" ");
					}
				}

				// Mask calls run before user handlers. onBlur gets mask_onKillFocus() prefixed,
				// and a user onfocus follows the set-up call, e.g. onfocus="mask_onSetFocus(this,
				// 'X');userFn()".
				if (mask != null && type.equals("TEXT"))
				{
					if (onBlur != null && onBlur.length() > 0)
					{
					   onBlur = "mask_onKillFocus();" + onBlur;
					}
					else
					{
					   onBlur = "mask_onKillFocus();";
					}

					if(props.containsKey("onkeyup"))
					   htmlAssembler.appendContent(" onkeyup=\"" + "mask_onValueChanged();").appendContent((props.get("onkeyup") + "\""));
					else
					   htmlAssembler.appendContent(" onkeyup=\"" + "mask_onValueChanged();\"");

					if(props.containsKey("onfocus"))
					   htmlAssembler.appendContent(" onfocus=\"" + "mask_onSetFocus(this, '").appendContent(mask).appendContent("');").appendContent((props.get("onfocus") + "\""));
					else
					   htmlAssembler.appendContent(" onfocus=\"" + "mask_onSetFocus(this, '").appendContent(mask).appendContent("');\"");
				}

				// For text-like types, one onblur attribute joins the user's handler (already
				// mask-prefixed for masked TEXT) with JavascriptHelper's validation call. The
				// branches differ only in which pattern, min and max arguments are passed.
				if ((type.equals("TEXT") || type.equals("FILE") || type.equals("PASSWORD") || type.equals("HIDDEN")))
				{
					String usersOnBlur;
					
					if (onBlur != null && onBlur.length() > 0)
					{
					   usersOnBlur = onBlur;
					}
					else
					{
					   usersOnBlur = "";
					}
					
					if (validate != null && validateAt_onBlur && pattern != null && (min != null || max != null))
					{
						htmlAssembler.appendContent(" onblur=\"").appendContent(usersOnBlur).appendContent(JavascriptHelper.getOnBlur(this, validate, message, pattern, String.valueOf(min), String.valueOf(max), String.valueOf(maxLength), required)).appendContent("\"");
					}
					else if (validate != null && validateAt_onBlur && pattern != null)
					{
					   htmlAssembler.appendContent(" onblur=\"").appendContent(usersOnBlur).appendContent(JavascriptHelper.getOnBlur(this, validate, message, pattern, null, null, String.valueOf(maxLength), required)).appendContent("\"");
					}
					else if (validate!= null && validateAt_onBlur && (min != null || max != null))
					{
						// A missing bound is passed as the text "null", e.g. min 5 with no max
						// gives "5" and "null".
						String thisMin = (min == null ? "null" : min.toString());
						String thisMax = (max == null ? "null" : max.toString());
						htmlAssembler.appendContent(" onblur=\"").appendContent(usersOnBlur).appendContent(JavascriptHelper.getOnBlur(this, validate, message, null, thisMin, thisMax, String.valueOf(maxLength), required)).appendContent("\"");
					}
					else if (validate != null && validateAt_onBlur)
					{
					   htmlAssembler.appendContent(" onblur=\"").appendContent(usersOnBlur).appendContent(JavascriptHelper.getOnBlur(this, validate, message, null, null, null, String.valueOf(maxLength), required)).appendContent("\"");
					}
					else if (usersOnBlur != null && usersOnBlur.length() > 0)
					{
						htmlAssembler.appendContent (" onblur=\"").appendContent(usersOnBlur).appendContent("\"");
					}
				}
				else
				{
					// For other types, onBlur is written unchanged whenever it is non-null, even
					// when empty.
					if(onBlur != null)
					   htmlAssembler.appendContent(" onblur=\"").appendContent(onBlur).appendContent("\"");
				}
				htmlAssembler.appendContent(" />");

				// Required fields set a flag keyed by tagId in script, and the head content is
				// written out right away.
				if (required)
				{
					htmlAssembler.openScriptTag();
					htmlAssembler.appendContent("if (window.ColdFusion) ColdFusion.required['" + tagId + "']=true;");	
					htmlAssembler.closeScriptTag();
					htmlAssembler.writeHead(out);
				}
				// A tooltip needs either inline text or a source. It uses the true-flag assembler
				// and the page's current writer.
				if(tooltip != null || sourcefortooltip != null)
				{
					htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
					JspWriter out = pageContext.getOut();
					TooltipTag.setUpTooltip(htmlAssembler, tagId, tooltip, sourcefortooltip, out, -1,-1,-1, true);
				}
				// The bind is tied to the form's id attribute, or to the form name when there is
				// no id.
				if(bind != null)
				{
					// Setup binding
					String parentId = _parentFormTag.getIdAttribute();
					if (parentId == null)
					{
						parentId = _parentFormTag.name;
					}
					BindProcessor bp = new BindProcessor();
					bp.setErrorHandler(onBindError);

					bp.processBind(tagId, bindAttribute,parentId, bind, bindOnLoad, htmlAssembler, -1, pageContext);
				}
				// Autosuggest and datefield have a second set-up step that runs after the input
				// markup has been assembled.
				if(autosuggest != null && type.equals("TEXT"))
				{
					htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
					AutosuggestHelper.setUpPostAutosuggest(tagId, this, pageContext);
				}
				if (type.equalsIgnoreCase("DATEFIELD"))
				{
					DateFieldHelper.setUpPostDateField(this, pageContext, _parentFormTag.getIdAttribute());
				}
				
				/*
				 * For a submit button rendered inside a container, register an onload function
				 * that calls ColdFusion.setSubmitClicked('parent form id','submit button id').
				 */	
						
				String containerId = htmlAssembler.getContainerId();
				// Only SUBMIT inputs inside a container get this. An onload function is registered
				// that calls CF_SETSUBMITCLICKED_FUNC with the form id (or name) and the button id
				// (or name).
				if(type.equalsIgnoreCase("SUBMIT") && containerId!=null && !containerId.equals(""))
				{
					String parentId = _parentFormTag.getIdAttribute();
					if (parentId == null)
					{
					   parentId = _parentFormTag.name;
					}
				//The param name is set as the id. For this we check if an @id is present and if not we use the name as the id
					String inputId = (String)props.get("id");
					
					if(inputId == null)
					   inputId = name;
					htmlAssembler.openScriptTag();
					htmlAssembler.appendContent("var ");
					String functionName = htmlAssembler.openFunction("SUBMIT", "init", true,true,null);
					htmlAssembler.appendContent(CF_SETSUBMITCLICKED_FUNC).appendContent(HtmlAssembler.singleQuote(parentId)).appendContent(',').appendContent(HtmlAssembler.singleQuote(inputId)).appendContent(");");
					htmlAssembler.closeFunction();
					htmlAssembler.setEventOnLoad(functionName); 
					htmlAssembler.closeScriptTag();
				}

				// Everything assembled above, including any script blocks, is flushed here: the
				// body content first, then the head.
				htmlAssembler.writeHtml(out);
				htmlAssembler.writeHead(out);
			}
			catch (IOException ex)
			{
				throw new JspException(ex);
			}
		}
		else if (_parentFormTag.format.equals("MXML")||_parentFormTag.format.equals("FLASH"))
		{
			if (_parentFormTag.mxmlObject == null);
			// A checkbox caches "true" or "false" depending on whether a checked prop is present
			// at all, whatever its value.
			if (type.equals("CHECKBOX"))
			{
				if (props.containsKey("checked"))
				{
					_parentFormTag.addFormCacheItem(name, "true");
				}
				else
				{
					_parentFormTag.addFormCacheItem(name, "false");
				}
			}
			else if (type.equals("RADIO"))
			{
				// A radio is cached only when checked reads checked, yes or true in any case, so
				// an unchecked radio leaves the cached value for that name unchanged.
				if (props.containsKey("checked"))
				{
					if (props.get("checked").toString().equalsIgnoreCase("checked") || props.get("checked").toString().equalsIgnoreCase("YES")|| props.get("checked").toString().equalsIgnoreCase("TRUE"))
					{
						_parentFormTag.addFormCacheItem(name, value);
					}
				}
			}
			else
			{
				// All other types cache their value as is, which for DATEFIELD is the parseDate
				// result.
				_parentFormTag.addFormCacheItem(name, value);
			}
		}

		return SKIP_BODY;
	}

	public int doEndTag() throws JspException
	{
		// The resets below match the field initializers, so settings never carry over from one tag
		// to the next.
		super.doEndTag();
		onBlur = null;
		mask = null;
		tooltip = null;
		sourcefortooltip = null;
		autosuggest = null;
		delimiter = null;
		autosuggestminlength = -1;
		autosuggestbinddelay = -1;
		matchContains = false;
		maxresultsdisplayed = 10;
		typeahead = false;
		showautosuggestloadingicon = true;
		tagId = null;
		valueset = false;
		return 1;
	}

	public void release()
	{
		super.release();
	}
	
	public String getMask()
	{
		return this.mask;
	}
}
