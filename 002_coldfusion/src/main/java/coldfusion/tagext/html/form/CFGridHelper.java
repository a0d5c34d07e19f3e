/*
 * Renders a grid tag over a query either as Java applet markup or as XML. Both markup methods
 * build the same ordered parameter map and write it as param elements or as embed attributes, with
 * each value encoded for an HTML attribute. getXML builds a DOM tree of the grid's columns and
 * rows, and toString serializes such a tree. Each method that reads rows rewinds the query cursor
 * first and then walks it to the end.
 */
package coldfusion.tagext.html.form;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import coldfusion.security.ESAPIUtils;
import coldfusion.sql.QueryTable;

/**
 * The grid as the Java applet shows it (the object or embed markup with the grid's parameters and data),
 * and as XML.
 */
public class CFGridHelper {

	static final String APPLET_CODE = "coldfusion.applets.CFGridApplet.class";
	static final String APPLET_ARCHIVE = "/CFIDE/classes/cfapplets.jar";

	/**
	 * The query's cursor is moved by parameters() and getXML, so this helper and the query share
	 * its position.
	 */
	private final QueryTable query;
	private final GridTag grid;

	public CFGridHelper(QueryTable query, GridTag grid) {
		this.query = query;
		this.grid = grid;
	}

	/** The applet's parameters: the grid's appearance, then its columns, then its cells row by row. */
	private Map<String, String> parameters() {
		// A LinkedHashMap keeps insertion order, so the markup lists appearance, then columns,
		// then cells.
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("name", grid.name);
		p.put("selectMode", grid.getSelectMode());
		p.put("insert", String.valueOf(grid.isInsert()));
		p.put("delete", String.valueOf(grid.isDelete()));
		p.put("sort", String.valueOf(grid.isSort()));
		p.put("gridLines", String.valueOf(grid.isGridLines()));
		p.put("rowHeaders", String.valueOf(grid.isRowHeaders()));
		p.put("colHeaders", String.valueOf(grid.isColHeaders()));
		p.put("font", grid.getFont());
		p.put("fontSize", grid.getFontSize());
		p.put("bold", String.valueOf(grid.isBold()));
		p.put("italic", String.valueOf(grid.isItalic()));
		p.put("textColor", grid.getTextColor());
		p.put("bgColor", grid.getBgColor());
		List columns = grid.getColumns();
		p.put("columns", String.valueOf(columns.size()));
		// Columns are numbered from 0 and the header falls back to the column name, e.g. column0
		// and header0.
		for (int c = 0; c < columns.size(); c++) {
			GridColumnData column = (GridColumnData) columns.get(c);
			p.put("column" + c, column.getName());
			p.put("header" + c, column.getHeader() == null ? column.getName() : column.getHeader());
		}
		int rows = 0;
		// A previous rendering leaves the cursor past the last row; without this rewind next()
		// returns false at once and the grid has no rows.
		query.beforeFirst();
		while (query.next()) {
			for (int c = 0; c < columns.size(); c++) {
				// The lookup ignores case; a grid column the query lacks reads as null and so
				// becomes "".
				Object value = query.getObject(((GridColumnData) columns.get(c)).getName());
				// Row and column are both 0-based: the second row's third column is cell1_2.
				p.put("cell" + rows + "_" + c, value == null ? "" : value.toString());
			}
			rows++;
		}
		// rows has counted every row read, so a query of 5 rows gives rows=5 and cells cell0_* to
		// cell4_*.
		p.put("rows", String.valueOf(rows));
		return p;
	}

	/**
	 * Width and height are always written; align, vspace and hspace appear only when set.
	 */
	private String size() {
		return " width=\"" + grid.getWidth() + "\" height=\"" + grid.getHeight() + "\""
				+ (grid.getAlign() == null ? "" : " align=\"" + grid.getAlign() + "\"")
				+ (grid.getVSpace() == null ? "" : " vspace=\"" + grid.getVSpace() + "\"")
				+ (grid.getHSpace() == null ? "" : " hspace=\"" + grid.getHSpace() + "\"");
	}

	/** The object markup, for browsers that want it. */
	public String getObjectTagString(GridTag tag) {
		StringBuilder html = new StringBuilder("<object classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\"" + size() + ">\n");
		html.append("<param name=\"code\" value=\"" + APPLET_CODE + "\" />\n<param name=\"archive\" value=\"" + APPLET_ARCHIVE + "\" />\n");
		// Parameters whose value is null, such as an unset font, are left out; names are written
		// as they are and only values are encoded.
		for (Map.Entry<String, String> p : parameters().entrySet())
			if (p.getValue() != null)
				html.append("<param name=\"" + p.getKey() + "\" value=\"" + ESAPIUtils.encodeForHTMLAttribute(p.getValue(), false) + "\" />\n");
		// The not-supported text goes in as given, as the object's fallback content.
		return html.append(tag.getNotSupported()).append("\n</object>\n").toString();
	}

	/** The embed markup, for the other browsers. */
	public String getEmbedTagString(GridTag tag) {
		StringBuilder html = new StringBuilder("<embed type=\"application/x-java-applet\" code=\"" + APPLET_CODE + "\" archive=\""
				+ APPLET_ARCHIVE + "\"" + size());
		// Each parameter becomes an attribute of the embed element, under the same null rule as
		// the object markup.
		for (Map.Entry<String, String> p : parameters().entrySet())
			if (p.getValue() != null)
				html.append("\n  " + p.getKey() + "=\"" + ESAPIUtils.encodeForHTMLAttribute(p.getValue(), false) + "\"");
		return html.append(" />\n<noembed>").append(tag.getNotSupported()).append("</noembed>\n").toString();
	}

	/** The grid as XML: its columns, then its rows of cells. */
	public Element getXML(GridTagData data) {
		try {
			// Each call builds a new document, so repeated calls share no nodes.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("grid");
			// The root's name comes from the data argument, while the columns come from the grid
			// given to the constructor.
			root.setAttribute("name", data.name);
			doc.appendChild(root);
			Element columns = doc.createElement("columns");
			root.appendChild(columns);
			List list = grid.getColumns();
			for (Object o : list) {
				GridColumnData column = (GridColumnData) o;
				Element col = doc.createElement("column");
				col.setAttribute("name", column.getName());
				col.setAttribute("header", column.getHeader() == null ? column.getName() : column.getHeader());
				col.setAttribute("display", String.valueOf(column.isDisplay()));
				columns.appendChild(col);
			}
			Element rows = doc.createElement("rows");
			root.appendChild(rows);
			// Rewinds for the same reason as in parameters().
			query.beforeFirst();
			while (query.next()) {
				Element row = doc.createElement("row");
				for (Object o : list) {
					Object value = query.getObject(((GridColumnData) o).getName());
					Element cell = doc.createElement("cell");
					// Cells carry no column name; their order matches the columns element, and a
					// null value becomes an empty cell.
					cell.setTextContent(value == null ? "" : value.toString());
					row.appendChild(cell);
				}
				rows.appendChild(row);
			}
			return root;
		} catch (Exception e) {
			// Parser and DOM checked exceptions reach the caller wrapped in an unchecked
			// exception.
			throw new coldfusion.util.RuntimeWrapper(e);
		}
	}

	public String toString(Element xml) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// No XML declaration is written, and the output is indented.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(xml), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new coldfusion.util.RuntimeWrapper(e);
		}
	}
}
