package coldfusion.tagext.html.form;

import java.util.LinkedHashMap;
import java.util.Map;

import coldfusion.security.ESAPIUtils;

/**
 * A rich-client (Flash) form as MXML: its grids with their columns, and the variables handed to it.
 */
public class MxmlObject {

	private final StringBuilder controls = new StringBuilder();
	private final Map<String, Object> flashVarProps = new LinkedHashMap<String, Object>();

	public Map<String, Object> getFlashVarProps() {
		return flashVarProps;
	}

	/** Adds the grid as a data grid with one column a grid column. */
	public void addGrid(GridTag grid) {
		controls.append("  <mx:DataGrid id=\"" + grid.name + "\" width=\"" + grid.getWidth() + "\" height=\"" + grid.getHeight() + "\">\n");
		controls.append("    <mx:columns>\n");
		for (Object o : grid.getColumns()) {
			GridColumnData column = (GridColumnData) o;
			controls.append("      <mx:DataGridColumn dataField=\"" + column.getName() + "\" headerText=\""
					+ ESAPIUtils.encodeForHTMLAttribute(column.getHeader() == null ? column.getName() : column.getHeader(), false) + "\" visible=\"" + column.isDisplay() + "\" />\n");
		}
		controls.append("    </mx:columns>\n  </mx:DataGrid>\n");
	}

	@Override
	public String toString() {
		StringBuilder mxml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mx:Application xmlns:mx=\"urn:mxml\">\n");
		for (Map.Entry<String, Object> v : flashVarProps.entrySet())
			mxml.append("  <mx:FlashVar name=\"" + v.getKey() + "\" value=\"" + v.getValue() + "\" />\n");
		return mxml.append(controls).append("</mx:Application>\n").toString();
	}
}
