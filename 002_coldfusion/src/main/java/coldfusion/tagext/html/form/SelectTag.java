/*
 * Renders a select form control whose options come from a query, from option tags in the tag body,
 * or from a bind expression. The setters collect attributes. doStartTag checks how they combine,
 * registers a SelectTagData with the parent form and, for HTML forms, writes the opening select
 * element, the query options placed above the body, and any required, tooltip or bind scripts. The
 * body is buffered. doAfterBody either copies it through and adds query options placed below it,
 * or, for other formats, parses its option tags into maps. doEndTag closes the element or, for
 * XML, MXML and Flash forms, merges query and body options and hands them to the form with the
 * selected values, then clears the per-use fields.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.security.ESAPIUtils;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.html.ajax.BindProcessor;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.ajax.TooltipTag;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.tagext.validation.IllegalQueryColumnException;
import coldfusion.tagext.validation.IllegalSwitchValueException;
import coldfusion.util.RuntimeWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class SelectTag extends FormChildTag
        implements BodyTag
{
    /**
     * Selected option values, stored lower-cased so that comparisons against lower-cased option
     * values ignore case; filled by setSelected, by FORM-scope restore and by selected body
     * options.
     */
    protected List selected = new Array(1);
    protected boolean multiple = false;
    protected String display;
    protected String value;
    protected String group;
    protected String queryName;
    protected String tooltip;
    protected String sourcefortooltip;
    protected QueryTable query;
    /**
     * Where query-built options go relative to the body's own options; only ABOVE or BELOW pass
     * setQueryPosition.
     */
    protected String queryPosition = "ABOVE";
    /**
     * Option maps with keys label, data, icon and selected, parsed from the body's option tags in
     * non-HTML formats and merged by getMergedOptions.
     */
    protected Array htmlOptions = new Array(1);
    private Array selectedItems = new Array(1);
    /**
     * JavaScript array literal of the selected values in their original case; stays null unless
     * setSelected ran, and a non-null value makes doStartTag emit the initSelect call for bound
     * selects.
     */
    private String selectedArrayAsString = null;
    private static final String AJAX_INIT_SELECT = "ColdFusion.Ajax.initSelect(";

    /**
     * Compiled once and shared by every instance; only the matchers are created per call.
     */
    static Pattern optionPattern = null;
    static Pattern valuePattern = null;
    static Pattern iconPattern = null;
    public static ArrayList queryPositionValues;

    static
    {
        try
        {
            PatternCompiler compiler = new Perl5Compiler();
            // Group 1 is the opening option tag, group 2 the text up to the next '<', and group 3
            // the optional closing tag.
            optionPattern = compiler.compile("(<option[^>]*>)([^<]*)(</option>)?", 32769);

            // After "value=", group 5 is a double-quoted value, group 9 a single-quoted one, and
            // group 11 an unquoted run up to a space or '>'; together with group 0 that gives the
            // 12 groups doAfterBody checks for.
            valuePattern = compiler.compile("(value\\s?=\\s?)((([\"]+)([^\">]+)([\"]+))|(([']+)([^'>]+)([']+))|([^> ]+))", 32769);

            // Same three alternatives as valuePattern, applied to the icon attribute.
            iconPattern = compiler.compile("(icon\\s?=\\s?)((([\"]+)([^\">]+)([\"]+))|(([']+)([^'>]+)([']+))|([^> ]+))", 32769);

        }

        catch (MalformedPatternException e)
        {
            // A pattern that fails to compile stops class initialisation through an unchecked
            // wrapper, because a static block cannot throw the checked exception.
            throw new RuntimeWrapper(e);
        }
        queryPositionValues = new ArrayList(2);
        queryPositionValues.add("ABOVE");
        queryPositionValues.add("BELOW");
    }

    public SelectTag()
    {
        super(FormTag.class);
        setType("SELECT");
    }

    public void release()
    {
        super.release();
    }

    public void setName(String name)
    {
        // Trimmed because the name becomes the select's name, its default id and the FORM-scope
        // key looked up when data is preserved.
        super.setName(name.trim());
    }

    public void setLabel(String label)
    {
        super.setLabel(label);
    }

    public void setRequired(boolean required)
    {
        super.setRequired(required);
    }

    public void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }

    public void setSourcefortooltip(String tooltipSource)
    {
        sourcefortooltip = tooltipSource;
    }

    public void setMessage(String message)
    {
        super.setMessage(message);
    }

    public void setOnerror(String onError)
    {
        super.setOnError(onError);
    }

    public void setOnvalidate(String onValidate)
    {
        super.setOnValidate(onValidate);
    }

    public void setBind(String bind)
    {
        super.setBind(bind);
    }

    public void setOnBindError(String onBindError)
    {
        super.setOnBindError(onBindError);
    }

    public void setBindOnLoad(boolean bindOnLoad)
    {
        super.setBindOnLoad(bindOnLoad);
    }

    public void setBindAttribute(String a)
    {
        super.setBindAttribute(a);
    }

    public void setMultiple(boolean enabled)
    {
        multiple = enabled;
    }

    /**
     * pageContext.findAttribute searches the JSP scopes by name, so an unknown name yields null
     * and fails the instanceof test just as a non-query object does.
     */
    public void setQuery(String queryAttr)
    {
        Object q = pageContext.findAttribute(queryAttr);
        if ((q instanceof QueryTable))
        {
            queryName = queryAttr;
            query = (QueryTable)q;
        }
        else
        {
            throw new InvalidTagAttributeException("CFSelect", "Query", queryAttr);
        }
    }

    public void setDisplay(String displayAttr)
    {
        // Display and value default to each other, so giving only one column uses it for both the
        // option value and its text.
        display = displayAttr.toUpperCase().trim();
        if (value == null)
        {
            value = display;
        }
    }

    public void setValue(String valueAttr)
    {
        value = valueAttr.toUpperCase().trim();
        if (display == null)
        {
            display = value;
        }
    }

    public void setGroup(String groupAttr)
    {
        group = groupAttr.trim().toUpperCase();
    }

    /**
     * Rebuilds both forms of the selection from the list. For input "a,B" this gives selected =
     * [a, b] for matching and selectedArrayAsString = ['a','B'] for the client script.
     */
    public void setSelected(String selectedAttr)
    {
        List list = CFPage.ListToArray(selectedAttr);
        selected = new Array(1);
        selectedArrayAsString = "[";
        int i = 0; for (int len = list.size(); i < len; i++)
        {
            selected.add(list.get(i).toString().toLowerCase());
            // escaped so the value stays inside its single-quoted JavaScript literal
            String jsValue = list.get(i).toString().replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003C");
            selectedArrayAsString = selectedArrayAsString + "'" + jsValue + "'";
            // A comma goes between items only, so an empty list yields "[]".
            if (i < list.size() - 1)
            {
                selectedArrayAsString = selectedArrayAsString + ',';
            }
        }
        selectedArrayAsString = selectedArrayAsString + ']';
    }

    /**
     * Writes one option per query row, in row order, into buff. When a group column is set, a new
     * optgroup opens each time its value changes from the previous non-null value, and the
     * previous optgroup is closed first. For example, group values A, A, B give an A optgroup with
     * two options and a B optgroup with one, closed after the loop. Rows whose group value is null
     * stay in the current group.
     */
    private void outputOptions(StringBuffer buff)
    {
        String currentGroupValue = null;
        if (query != null)
        {
            // Rewinds the cursor so that the query can be walked again by getMergedOptions or a
            // second output.
            query.beforeFirst();
            while (query.next())
            {
                if ((group != null) && (query.getObject(group) != null) && (!query.getObject(group).toString().equals(currentGroupValue)))
                {
                    if (currentGroupValue != null) buff.append("</optgroup>\n");
                    currentGroupValue = query.getObject(group).toString();
                    buff.append("<optgroup label=\"").append(ESAPIUtils.encodeForHTMLAttribute(currentGroupValue, false)).append("\">\n");
                }
                // Only double quotes are escaped in the value, since it sits inside a
                // double-quoted attribute; the display text is HTML-encoded further down.
                String thisValue = query.getObject(value) == null ? "" : query.getObject(value).toString().replace("\"", "&quot;");
                String thisDisplay = query.getObject(display) == null ? "" : query.getObject(display).toString();

                if ((selected != null) && (selected.indexOf(thisValue.toLowerCase()) != -1))
                    buff.append("    <option value=\"").append(thisValue).append("\" selected=\"selected\">").append(ESAPIUtils.encodeForHTML(thisDisplay, false)).append("</option>\n");
                else
                    buff.append("    <option value=\"").append(thisValue).append("\">").append(ESAPIUtils.encodeForHTML(thisDisplay, false)).append("</option>\n");
            }
            if (currentGroupValue != null) buff.append("</optgroup>\n");
        }
    }

    public void setQueryPosition(String position)
    {
        // Validated and stored in upper case, so "below " is accepted as BELOW.
        if (queryPositionValues.indexOf(position.trim().toUpperCase()) == -1)
        {
            throw new IllegalSwitchValueException("CFSelect", "QueryPosition", position, queryPositionValues);
        }
        queryPosition = position.trim().toUpperCase();
    }

    /**
     * Builds the option list for non-HTML formats. Each query row becomes a map with data, label,
     * icon and selected, where selected is "true" or "false" by case-insensitive lookup in
     * selected. With a group column and a non-flash format, consecutive rows whose group labels
     * match ignoring case are nested under a group map holding label and a data Vector. A group
     * value that comes back after a different one starts a new group map.
     */
    Vector getMergedOptions()
    {
        Vector obj = new Vector();
        HashMap lastGroup = null;

        if (query != null)
        {
            query.beforeFirst();
            while (query.next())
            {
                HashMap row = new HashMap();
                row.put("data", query.getObject(value) == null ? "" : query.getObject(value).toString());
                row.put("label", query.getObject(display) == null ? "" : query.getObject(display).toString());
                row.put("icon", null);

                if (selected == null)
                {
                    row.put("selected", null);
                }
                else
                {
                    String queryValue = query.getObject(value) == null ? "" : query.getObject(value).toString().toLowerCase();
                    row.put("selected", selected.indexOf(queryValue) != -1 ? "true" : "false");
                }

                if ((group != null) && (!_parentFormTag.format.equalsIgnoreCase("flash")))
                {
                    String thisgroup = query.getObject(group) == null ? "" : query.getObject(group).toString();

                    if ((lastGroup != null) && (lastGroup.get("label").toString().equalsIgnoreCase(thisgroup)))
                    {
                        ((Vector)lastGroup.get("data")).add(row);
                    }
                    else
                    {
                        HashMap st = new HashMap();
                        st.put("label", thisgroup);
                        st.put("data", new Vector());
                        lastGroup = st;
                        ((Vector)lastGroup.get("data")).add(row);

                        obj.add(lastGroup);
                    }
                }
                else
                {
                    obj.add(row);
                }
            }

        }

        if (htmlOptions != null)
        {
            // ABOVE appends the body options after the query rows. BELOW inserts them at indexes
            // 0, 1, … in order, so body options [x, y] end up as [x, y, row1, …].
            if (queryPosition.equalsIgnoreCase("ABOVE"))
            {
                obj.addAll(htmlOptions);
            }
            else
            {
                int i = 0; for (int len = htmlOptions.size(); i < len; i++)
                {
                    obj.add(i, htmlOptions.get(i));
                }

            }

        }

        return obj;
    }

    /**
     * Collects the positions in options whose selected entry reads "true", ignoring case. It
     * appends them to the selectedItems field and returns that field, which doEndTag replaces with
     * a new array at the end of each use.
     */
    private Array getSelectedIndexes(Vector options)
    {
        for (int i = 0; i < options.size(); i++)
        {
            if (((HashMap)options.get(i)).get("selected").toString().equalsIgnoreCase("true"))
            {
                selectedItems.add(new Integer(i));
            }

        }

        return selectedItems;
    }

    private SelectTagData tagData;

    public int doStartTag()
            throws JspException
    {
        // Checks run before any output. Bind and query are mutually exclusive; value, display or
        // group need a query or bind; and a query needs value or display.
        if ((bind != null) && (query != null))
        {
            throw new BindAndQueryDisallowedException();
        }
        if ((bind == null) && (query == null) && ((display != null) || (value != null) || (group != null)))
        {
            throw new IllegalAttributeValueException("CFSELECT", "query", "The 'Query' or 'Bind' attribute must be defined if the 'Value', 'Display', or 'Group' attributes are defined.");
        }

        if ((bind == null) && (query != null) && (display == null) && (value == null))
        {
            throw new IllegalAttributeValueException("CFSELECT", "query", "If the 'Query' attribute is defined the 'Value' or 'Display' attribute must also be defined.");
        }

        if (query != null)
        {
            // findColumn returning 0 is treated as "no such column", so a misspelt display, group
            // or value column fails here rather than during output.
            if ((display != null) && (query.findColumn(display) == 0))
            {
                throw new IllegalQueryColumnException(queryName, "CFSelect", "Display");
            }
            if ((group != null) && (query.findColumn(group) == 0))
            {
                throw new IllegalQueryColumnException(queryName, "CFSelect", "Group");
            }
            if ((value != null) && (query.findColumn(value) == 0))
            {
                throw new IllegalQueryColumnException(queryName, "CFSelect", "Value");
            }

        }

        // When the form preserves data, the submitted FORM value for this field replaces the
        // selected attribute. This has to happen before the options are written, because
        // outputOptions and initSelect read selected.
        if (_parentFormTag.preserveData)
        {
            Scope scope = ((NeoPageContext)pageContext).SymTab_findBuiltinScope("FORM");
            if (scope.containsKey(name))
            {
                setSelected(scope.get(name).toString());
            }
        }

        _parent = findFormParent();
        tagData = new SelectTagData(this);
        _parent.addChild(tagData);
        setType("SELECT");

        if (_parentFormTag.format.equals("HTML"))
        {
            StringBuffer buff = new StringBuffer();
            try
            {
                buff.append("<select name=\"").append(name).append("\"");

                // The id defaults to the name only when no id attribute was given, and the same
                // fallback is used for tagId below.
                if (!props.containsKey("id")) {
                    buff.append(" id=\"").append(name).append("\"");
                }
                if (multiple) {
                    buff.append(" multiple=\"multiple\"");
                }
                Iterator keys = props.keySet().iterator();
                while (keys.hasNext())
                {
                    String thisKey = String.valueOf(keys.next());
                    String thisValue = String.valueOf(props.get(thisKey));
                    // Attributes whose value is an empty string are left out of the tag; keys are
                    // written in lower case.
                    if (thisValue.length() > 0) {
                        buff.append(" ").append(thisKey.toLowerCase()).append("=\"").append(thisValue).append("\" ");
                    }
                }
                buff.append(">\n");

                // Query options placed ABOVE are written now, before the body content. BELOW is
                // handled in doAfterBody, after the body has been copied out.
                if ((queryPosition.toUpperCase().equals("ABOVE")) && (query != null)) {
                    outputOptions(buff);
                }

                out.write(buff.toString());

                HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);

                String tagId = null;

                if (props.containsKey("id"))
                {
                    tagId = props.get("id").toString();
                }
                if (tagId == null)
                {
                    tagId = name;
                }

                // Marks the field in the client-side required map under its element id.
                if (required)
                {
                    htmlAssembler.openScriptTag();
                    htmlAssembler.appendContent("if (window.ColdFusion) ColdFusion.required['" + tagId + "']=true;");
                    htmlAssembler.closeScriptTag();
                    htmlAssembler.writeHead(out);
                }

                if ((tooltip != null) || (sourcefortooltip != null))
                {
                    htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
                    JspWriter out = pageContext.getOut();
                    TooltipTag.setUpTooltip(htmlAssembler, tagId, tooltip, sourcefortooltip, out, -1, -1, -1, true);
                }

                if (bind != null)
                {
                    // initSelect receives the element id, the value and display names and, if
                    // present, the selected array. It is emitted only when both names are set or a
                    // selection was given.
                    if (((value != null) && (display != null)) || (selectedArrayAsString != null))
                    {
                        htmlAssembler.openScriptTag();
                        htmlAssembler.appendContent("ColdFusion.Ajax.initSelect(").appendContent(tagId, true).appendContent(',').appendContent(value, true).appendContent(',').appendContent(display, true);

                        if (selectedArrayAsString != null)
                        {
                            htmlAssembler.appendContent(',').appendContent(selectedArrayAsString);
                        }
                        htmlAssembler.appendContent(");");
                        htmlAssembler.closeScriptTag();
                    }
                    // The bind is tied to the form's id attribute, or to the form name when no id
                    // is set.
                    String parentId = _parentFormTag.getIdAttribute();
                    if (parentId == null)
                    {
                        parentId = _parentFormTag.name;
                    }

                    BindProcessor bp = new BindProcessor();
                    bp.setErrorHandler(onBindError);
                    bp.processBind(tagId, bindAttribute, parentId, bind, bindOnLoad, htmlAssembler, -1, pageContext);
                    htmlAssembler.writeHtml(out);
                    htmlAssembler.writeHead(out);
                }
            }
            catch (IOException ex)
            {
                throw new JspException(ex);
            }
        }

        // Returns EVAL_BODY_BUFFERED from the JSP tag contract, so the body is collected into
        // bodyContent for doAfterBody.
        return 2;
    }

    public int doAfterBody()
            throws JspException
    {
        if (_parentFormTag.format.equals("HTML"))
        {
            // For HTML the body, which holds the author's own option tags, is copied to the
            // enclosing writer unchanged.
            JspWriter enc = bodyContent.getEnclosingWriter();
            try
            {
                bodyContent.writeOut(enc);
            }
            catch (IOException e)
            {
            }

            if ((queryPosition.equalsIgnoreCase("BELOW")) && (query != null))
            {
                StringBuffer buff = new StringBuffer();

                outputOptions(buff);

                try
                {
                    this.out.write(buff.toString());
                }
                catch (IOException e)
                {
                }
            }

        }
        else
        {
            // For other formats nothing is written. Each match of optionPattern in the remaining
            // body becomes an option map, and start moves past the match, since offsets are
            // relative to the current substring. For example, <option value='b'
            // selected>Beta</option> gives label "Beta", data "b" from group 9, and selected
            // "true".
            String body = bodyContent.getString();
            int start = 0;
            int end = body.length();
            Perl5Matcher matcher = new Perl5Matcher();

            while (matcher.contains(body.substring(start, end), optionPattern))
            {
                MatchResult result = matcher.getMatch();
                int groups = result.groups();

                if (groups >= 3)
                {
                    HashMap st = new HashMap();
                    // Without a value attribute, the option's data is its visible text.
                    st.put("label", result.group(2).trim());
                    st.put("data", result.group(2).trim());
                    st.put("icon", null);
                    st.put("selected", "false");

                    if (matcher.contains(result.group(1), valuePattern))
                    {
                        MatchResult valueResult = matcher.getMatch();
                        int valueGroups = valueResult.groups();

                        if (valueGroups == 12)
                        {
                            if (valueResult.group(5) != null)
                            {
                                st.put("data", valueResult.group(5).trim());
                            }
                            if (valueResult.group(9) != null)
                            {
                                st.put("data", valueResult.group(9).trim());
                            }
                            // An unquoted "" or '' falls through to group 11, because the quoted
                            // alternatives need at least one character between the quotes, so it
                            // is mapped to an empty data value here.
                            if ((valueResult.group(11) != null) && ((valueResult.group(11).equals("\"\"")) || (valueResult.group(11).equals("''"))))
                            {
                                st.put("data", "");
                            }
                            if ((valueResult.group(11) != null) && (!valueResult.group(11).equals("\"\"")) && (!valueResult.group(11).equals("''")))
                            {
                                st.put("data", valueResult.group(11).trim());
                            }

                        }

                    }

                    // The selected flag is found by a case-insensitive search for SELECTED
                    // anywhere in the opening tag, and its data is added to selected once,
                    // lower-cased.
                    if (result.group(1).toUpperCase().indexOf("SELECTED") != -1)
                    {
                        st.put("selected", "true");
                        String val = st.get("data").toString().toLowerCase();

                        if (!selected.contains(val))
                        {
                            selected.add(val);
                        }

                    }

                    if (matcher.contains(result.group(1), iconPattern))
                    {
                        MatchResult iconResult = matcher.getMatch();
                        int iconGroups = iconResult.groups();

                        if (iconGroups == 12)
                        {
                            // Groups 5, 9 and 11 are read in that order, so a later non-null group
                            // overrides an earlier one.
                            for (int g = 0; g < iconGroups; g++)
                            {
                                if (iconResult.group(5) != null)
                                {
                                    st.put("icon", iconResult.group(5).trim());
                                }
                                if (iconResult.group(9) != null)
                                {
                                    st.put("icon", iconResult.group(9).trim());
                                }
                                if (iconResult.group(11) != null)
                                {
                                    st.put("icon", iconResult.group(11).trim());
                                }

                            }

                        }

                    }

                    htmlOptions.add(st);
                    start += result.endOffset(0);
                }
            }
        }

        // Returns SKIP_BODY, so the body is processed only once.
        return 0;
    }

    public int doEndTag()
            throws JspException
    {
        if (_parentFormTag.format.equals("HTML"))
        {
            try
            {
                out.write("</select>");
            }
            catch (IOException e)
            {
            }
        }
        else if (!_parentFormTag.format.equals("MXML") && !_parentFormTag.format.equals("FLASH"))
        {
            if (_parentFormTag.format.equals("XML"))
            {
                tagData.selected = selected;
                tagData.setMergedOptions(getMergedOptions());
            }

        }
        else
        {
            if (_parentFormTag.mxmlObject == null)
            {
            }
            tagData.selected = selected;
            tagData.setMergedOptions(getMergedOptions());

            // The merged options are cached under the field name. The selected position is cached
            // under "cfselectedindex_" plus the name: the list of positions when size is above 1,
            // otherwise the last selected position, or -1 when none is selected. For example,
            // options selected at 1 and 3 with no size cache 3.
            Vector mergedOptions = getMergedOptions();
            _parentFormTag.addFormCacheItem(name, mergedOptions);

            if ((props.containsKey("size")) && (Integer.parseInt(props.get("size").toString()) > 1))
            {
                _parentFormTag.addFormCacheItem("cfselectedindex_" + name, getSelectedIndexes(mergedOptions));
            }
            else if (!getSelectedIndexes(mergedOptions).isEmpty())
            {
                Array obj = getSelectedIndexes(mergedOptions);
                _parentFormTag.addFormCacheItem("cfselectedindex_" + name, obj.get(obj.size() - 1));
            }
            else
            {
                _parentFormTag.addFormCacheItem("cfselectedindex_" + name, new Integer(-1));
            }

        }

        // Every per-use attribute goes back to its default, so a later use of this instance does
        // not inherit the previous selection, query or body options.
        message = null;

        selected = new Array(1);
        display = null;
        value = null;
        group = null;

        tooltip = null;
        sourcefortooltip = null;
        queryName = null;
        query = null;
        tagData = null;

        queryPosition = "ABOVE";
        htmlOptions = new Array(1);
        selectedItems = new Array(1);

        // Returns EVAL_PAGE from the JSP tag contract, so the rest of the page keeps running.
        return 6;
    }

    /**
     * Thrown by doStartTag when both bind and query are set.
     */
    public class BindAndQueryDisallowedException extends TagValidationException
    {
    }
}
