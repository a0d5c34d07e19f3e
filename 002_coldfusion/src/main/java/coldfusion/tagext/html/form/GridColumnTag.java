package coldfusion.tagext.html.form;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import coldfusion.runtime.ApplicationException;

/**
 * The grid column tag: its attributes are the column's, and it adds the column to its grid.
 */
public class GridColumnTag extends GridColumnData implements Tag {

	private Tag parent;

	@Override public void setPageContext(PageContext pageContext) { }
	@Override public void setParent(Tag parent) { this.parent = parent; }
	@Override public Tag getParent() { return parent; }

	/** The grid that the child tag is inside. */
	static GridTag enclosingGrid(Tag child) {
		GridTag grid = (GridTag) TagSupport.findAncestorWithClass(child, GridTag.class);
		if (grid == null)
			throw new ApplicationException("The tag " + child.getClass().getSimpleName() + " must be nested inside a grid tag.");
		return grid;
	}

	@Override
	public int doStartTag() throws JspException {
		enclosingGrid(this).addColumn(copy());
		return SKIP_BODY;
	}

	@Override public int doEndTag() { return EVAL_PAGE; }
	@Override public void release() { }
}
