/*
 * Holds the display settings of one grid column. The defaults are visible, header menu on,
 * selectable, and a comma as the values delimiter. autoExpand keeps an unset state apart from
 * false. copy() hands out an independent snapshot.
 */
package coldfusion.tagext.html.form;

/**
 * A column of a grid: the query column it shows and how it shows it.
 */
public class GridColumnData implements Cloneable {

	/**
	 * Trimmed by setName. MxmlObject writes it as the column's dataField and uses it as the header
	 * text when no header is set.
	 */
	private String name;
	/**
	 * When null, the column's name serves as header text.
	 */
	private String header;
	/**
	 * Written as the column's visible attribute by MxmlObject.
	 */
	private boolean display = true;
	private String width;
	private String type;
	private String mask;
	private String dataAlign;
	private String font;
	private String fontSize;
	private boolean bold;
	private boolean italic;
	private String textColor;
	private String bgColor;
	private String headerFont;
	private String headerFontSize;
	private boolean headerBold;
	private boolean headerItalic;
	private String headerTextColor;
	private String headerIcon;
	private boolean headerMenu = true;
	private String href;
	private String hrefKey;
	private String target;
	private boolean select = true;
	private String values;
	private String valuesDisplay;
	/**
	 * The delimiter for the values and valuesDisplay lists; a comma unless set.
	 */
	private String valuesDelimiter = ",";
	/**
	 * A Boolean rather than a boolean, so that "never set" (null) can be told apart from an
	 * explicit false.
	 */
	private Boolean autoExpand;

	public String getName() { return name; }
	public void setName(String name) { this.name = name.trim(); }
	public String getHeader() { return header; }
	public void setHeader(String header) { this.header = header; }
	public boolean isDisplay() { return display; }
	public void setDisplay(boolean display) { this.display = display; }
	public String getWidth() { return width; }
	public void setWidth(String width) { this.width = width; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getMask() { return mask; }
	public void setMask(String mask) { this.mask = mask; }
	public String getDataAlign() { return dataAlign; }
	public void setDataAlign(String dataAlign) { this.dataAlign = dataAlign; }
	public String getFont() { return font; }
	public void setFont(String font) { this.font = font; }
	public String getFontSize() { return fontSize; }
	public void setFontSize(String fontSize) { this.fontSize = fontSize; }
	public boolean isBold() { return bold; }
	public void setBold(boolean bold) { this.bold = bold; }
	public boolean isItalic() { return italic; }
	public void setItalic(boolean italic) { this.italic = italic; }
	public String getTextColor() { return textColor; }
	public void setTextColor(String textColor) { this.textColor = textColor; }
	public String getBgColor() { return bgColor; }
	public void setBgColor(String bgColor) { this.bgColor = bgColor; }
	public String getHeaderFont() { return headerFont; }
	public void setHeaderFont(String headerFont) { this.headerFont = headerFont; }
	public String getHeaderFontSize() { return headerFontSize; }
	public void setHeaderFontSize(String headerFontSize) { this.headerFontSize = headerFontSize; }
	public boolean isHeaderBold() { return headerBold; }
	public void setHeaderBold(boolean headerBold) { this.headerBold = headerBold; }
	public boolean isHeaderItalic() { return headerItalic; }
	public void setHeaderItalic(boolean headerItalic) { this.headerItalic = headerItalic; }
	public String getHeaderTextColor() { return headerTextColor; }
	public void setHeaderTextColor(String headerTextColor) { this.headerTextColor = headerTextColor; }
	public String getHeaderIcon() { return headerIcon; }
	public void setHeaderIcon(String headerIcon) { this.headerIcon = headerIcon; }
	public boolean isHeaderMenu() { return headerMenu; }
	public void setHeaderMenu(boolean headerMenu) { this.headerMenu = headerMenu; }
	public String getHref() { return href; }
	public void setHref(String href) { this.href = href; }
	public String getHrefKey() { return hrefKey; }
	public void setHrefKey(String hrefKey) { this.hrefKey = hrefKey; }
	public String getTarget() { return target; }
	public void setTarget(String target) { this.target = target; }
	public boolean isSelect() { return select; }
	public void setSelect(boolean select) { this.select = select; }
	public String getValues() { return values; }
	public void setValues(String values) { this.values = values; }
	public String getValuesDisplay() { return valuesDisplay; }
	public void setValuesDisplay(String valuesDisplay) { this.valuesDisplay = valuesDisplay; }
	public String getValuesDelimiter() { return valuesDelimiter; }
	public void setValuesDelimiter(String valuesDelimiter) { this.valuesDelimiter = valuesDelimiter; }
	/**
	 * An unset value reads as false: with autoExpand never set, this returns false and
	 * hasAutoExpandBeenSet also returns false.
	 */
	public boolean isAutoExpand() { return autoExpand != null && autoExpand; }
	public void setAutoExpand(boolean autoExpand) { this.autoExpand = autoExpand; }
	/**
	 * False only while the setter has never been called; after setAutoExpand(false) it returns
	 * true.
	 */
	public boolean hasAutoExpandBeenSet() { return autoExpand != null; }

	/**
	 * Object.clone copies the fields one by one. Every field is a String, a primitive or a
	 * Boolean, all of which are immutable, so later setter calls on this object do not change the
	 * copy. GridColumnTag relies on this when it hands the copy to its grid.
	 */
	GridColumnData copy() {
		try {
			return (GridColumnData) clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this branch cannot be reached; the AssertionError
			// marks it as impossible.
			throw new AssertionError(e);
		}
	}
}
