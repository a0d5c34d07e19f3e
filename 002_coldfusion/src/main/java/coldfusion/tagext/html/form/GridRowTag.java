/*
 * Adds one row of delimited values to the enclosing grid when the tag starts. The grid receives a
 * fresh GridRowData holding this tag's current data and delimiter.
 */
package coldfusion.tagext.html.form;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * The grid row tag: a row of values for a grid without a query.
 */
public class GridRowTag extends GridRowData implements Tag {

	private Tag parent;

	@Override public void setPageContext(PageContext pageContext) { }
	@Override public void setParent(Tag parent) { this.parent = parent; }
	@Override public Tag getParent() { return parent; }

	@Override
	public int doStartTag() throws JspException {
		// A separate object, so later setter calls on this tag leave the row already handed over
		// unchanged.
		GridRowData row = new GridRowData();
		row.data = data;
		row.delimiter = delimiter;
		// Throws an ApplicationException when the tag is not nested in a grid.
		GridColumnTag.enclosingGrid(this).addRow(row);
		return SKIP_BODY;
	}

	@Override public int doEndTag() { return EVAL_PAGE; }
	@Override public void release() { }
}
