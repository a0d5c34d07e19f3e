package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Scope;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.html.ajax.AjaxGridHelper;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.ajax.WindowTag;
import coldfusion.tagext.validation.IllegalQueryColumnException;
import coldfusion.tagext.validation.IllegalSwitchValueException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.w3c.dom.Element;

/**
 * Implements the CFGRID tag
 */
public class GridTag extends FormChildTag {
    String              id;                 // id of the grid

    /** Body */
    String              body;
    
    // data structures
    GridTagData         tagData;
    ArrayList           rows         = new ArrayList();
    ArrayList           columns      = new ArrayList();
    // control attributes
    String              format       = "APPLET";
    String              onChange     = null;
    boolean             autoWidth    = false;

    // placement attributes
    String              vSpace;
    String              hSpace;
    String              align;

    // behavior attributes
    QueryTable          query;
    String              queryName;
    boolean             insert       = false;
    boolean             delete       = false;
    boolean             sort         = false;

    // data appearance attributes
    String              font;
    String              fontSize;
    boolean             italic       = false;
    boolean             bold         = false;
    String              textColor;

    // other attributes
    String              href;
    String              hrefKey;
    String              target;
    boolean             appendKey    = true;
    boolean             highlightHref= true;

    // grid appearance attributes
    String              gridDataAlign   = "Left";
    boolean             gridLines       = true;
    String              rowHeight;

    // row header attributes
    boolean             rowHeaders      = true;
    String              rowHeaderAlign  = "Left";
    String              rowHeaderFont;
    String              rowHeaderFontSize;
    String              rowHeaderWidth;
    boolean             rowHeaderItalic = false;
    boolean             rowHeaderBold   = false;
    String              rowHeaderTextColor;

    // column header attributes
    boolean             colHeaders      = true;
    String              colHeaderAlign  = "Left";
    String              colHeaderFont;
    String              colHeaderFontSize;
    boolean             colHeaderItalic = false;
    boolean             colHeaderBold   = false;
    String              colHeaderTextColor;

    // highlight attributes
    String              bgColor;
    String              selectColor;
    String              selectMode      = "Browse";
    int                 maxRows;

    // format attributes
    String              notSupported    =
                   "<b> Browser must support Java to view ColdFusion Java Applets</b>";
    boolean             pictureBar      = false;
    String              insertButton    = "insert";
    String              deleteButton    = "delete";
    String              sortAscendingButton = "SortAsc";
    String              sortDescendingButton= "SortDesc";

    // stripe rows.
    boolean             stripeRows   = false;
    String              stripeRowColor = null;
    boolean             multiRowSelect = false;
    String              groupField   = null;  // html grid grouping
    boolean             collapsible  = false; // html grid.
    String              title        = null;
    
    private AjaxGridHelper ajaxGridHelper;

    /*html grid attributes*/
    int                 pageSize     = DEFAULT_PAGESIZE;
    boolean             pageSizeDefined = false;
    boolean             preservePageOnSort;
    boolean             selectOnLoad = true;
        
    String              onLoad = null;
    
    boolean     		hasWindowParent = false;

    // data statics
    private static int             DEFAULT_PAGESIZE = 10;
    private static ArrayList       alignValues = new ArrayList( 3 );
    private static ArrayList       formatTypes = null;
    static {
        alignValues.add( "LEFT" );
        alignValues.add( "RIGHT" );
        alignValues.add( "CENTER" );

        formatTypes = new ArrayList();
        formatTypes.add( "HTML" );
        formatTypes.add( "APPLET" );
        formatTypes.add( "FLASH" );
        formatTypes.add( "XML" );
    }

    /**
     * GridTag constructor
     *
     */
    public GridTag() {
        super( FormTag.class );

        setType( "CFGRID" );
        // grids bind on load by default
        setBindOnLoad( true );
    }

    /**
     * gets the type of tag
     * 
     * @return The Type of the tag
     */
    public String getType() {
        return type;
    }

    // ** ATTRIBUTES **

    /**
     * sets the name of the grid
     * 
     * @param value
     *            the name of the grid, trimmed before it is stored
     */
    public void setName( String value ) {
        super.setName( value.trim() );
    }

    /**
     * Gets the name of the grid
     * 
     * @return the name of the grid
     */
    public String getName() {
        return "__CFGRID__" + _parentFormTag.name + "__" + name;
    }

    /**
     * sets the label for the field
     * 
     * @param label
     *            The label, which can describe the data present in the
     *            control.
     */
    public void setLabel( String label ) {
        super.setLabel( label );
    }


    /**
     * Sets the name of the script onValidate
     * 
     * @param onValidate
     *            script name to be executed on validate
     */
    public void setOnValidate( String onValidate ) {
        super.setOnValidate( onValidate );
    }

    /**
     * Sets the name of the script onError
     * 
     * @param onError
     *            script name to be executed on error
     */
    public void setOnError( String onError ) {
        super.setOnError( onError );
    }
    
    /**
     * Sets the grid format
     * 
     * @param value
     *            HTML | APPLET | FLASH | XML
     */
    public void setFormat( String value ) {
    	if ( formatTypes.indexOf( value.trim().toUpperCase() ) == -1 ) {
        	throw new IllegalSwitchValueException( "CFGRID",
                    "Format", value, formatTypes );
    	}
        format = value.trim().toUpperCase();
    }

    /**
     * sets the height of the grid
     * 
     * @param h
     *            height of grid
     */
    public void setHeight( String h ) {
        super.setHeight( h );
    }

    /**
     * sets the width of the grid
     * 
     * @param w
     *            width of grid
     */
    public void setWidth( String w ) {
        super.setWidth( w );
    }

    /**
     * Sets the name of the java script to be executed OnChange of attribute
     * 
     * @param onChange
     *            script name
     */
    public void setOnChange( String onChange ) {
        this.onChange = onChange;
    }

    /**
     * Sets the name of the script onload
     * 
     * @param onLoad
     *            script name to be executed on load.
     */
    public void setOnLoad( String onLoad ) {
        this.onLoad = onLoad;
    }

    /**
     * sets if the contents fit in might two columns resize to fill the width
     * of the grid.
     * 
     * @param autoWidth
     *            if set column sizes will autofit grid width
     */
    public void setAutoWidth( boolean autoWidth ) {
        this.autoWidth = autoWidth;
    }

    /**
     * sets the vertical padding gap between grid and the form border
     * 
     * @param vSpace
     */
    public void setVSpace( String vSpace ) {
        this.vSpace = vSpace;
    }

    /**
     * sets the horizontal padding gap between grid and the form border
     * 
     * @param hSpace
     */
    public void setHSpace( String hSpace ) {
        this.hSpace = hSpace;
    }

    /**
     * sets alignment of the grid within the form
     * 
     * @param align
     */
    public void setAlign( String align ) {
        this.align = align;
    }

    /**
     * sets the query name for the grid data
     * 
     * @param value
     */
    public void setQuery( String value ) {
        this.queryName = value;
    }

    /**
     * sets if the dat in the grid can be inserted
     *
     * @param insert
     */
    public void setInsert( boolean insert ) {
        this.insert = insert;
    }

    /**
     * sets if a row can be deleted from the grid data
     * 
     * @param delete
     */
    public void setDelete( boolean delete ) {
        this.delete = delete;
    }

    /**
     * sets if the items in a column can be sorted
     * 
     * @param sort
     */
    public void setSort( boolean sort ) {
        this.sort = sort;
    }

    /**
     * sets the name of the font to render the grid data
     * 
     * @param font
     */
    public void setFont( String font ) {
        this.font = font;
    }

    /**
     * sets the size of the font to render the grid data
     * 
     * @param fontSize
     */
    public void setFontSize( String fontSize ) {
        this.fontSize = fontSize;
    }

    /**
     * sets grid font italic.
     * 
     * @param italic
     */
    public void setItalic( boolean italic ) {
        this.italic = italic;
    }

    /**
     * sets grid font bold
     * 
     * @param bold
     */
    public void setBold( boolean bold ) {
        this.bold = bold;
    }

    /**
     * sets grid textcolor
     * 
     * @param textColor
     */
    public void setTextColor( String textColor ) {
        this.textColor = textColor;
    }

    /**
     * sets html href attribute for each grid cell
     * 
     * @param href
     */
    public void setHref( String href ) {
        this.href = href;
    }

    /**
     * sets the column name to link from
     * 
     * @param hrefKey
     */
    public void setHrefKey( String hrefKey ) {
        this.hrefKey = hrefKey;
    }

    /**
     * sets the target
     * 
     * @param target
     */
    public void setTarget( String target ) {
        this.target = target;
    }

    /**
     * sets if _cfgridkey is set.
     * 
     * @param appendKey
     */
    public void setAppendKey( boolean appendKey ) {
        this.appendKey = appendKey;
    }

    /**
     * sets to highlight a href link when clicked on.
     * 
     * @param highlightHref
     */
    public void setHighlightHref( boolean highlightHref ) {
        this.highlightHref = highlightHref;
    }

    /**
     * sets grid cell align.
     * 
     * @param value
     */
    public void setGridDataAlign( String value ) {
    	if ( alignValues.indexOf( value.trim().toUpperCase() ) == -1 ) {
        	throw new IllegalSwitchValueException( "CFGRID",
                    "GridDataAlign", value, alignValues );
    	}
        gridDataAlign = value.trim().toUpperCase();
    }

    /**
     * sets to render the grid lines.
     * 
     * @param gridLines
     */
    public void setGridLines( boolean gridLines ) {
        this.gridLines = gridLines;
    }

    /**
     * sets the height of each row
     * 
     * @param rowHeight
     */
    public void setRowHeight( String rowHeight ) {
        this.rowHeight = rowHeight;
    }

    /**
     * sets to render the row header
     * 
     * @param rowHeaders
     */
    public void setRowHeaders( boolean rowHeaders ) {
        this.rowHeaders = rowHeaders;
    }

    /**
     * sets rowHeaderAling.
     * 
     * @param rowHeaderAlign
     */
    public void setRowHeaderAlign( String rowHeaderAlign ) {
        this.rowHeaderAlign = rowHeaderAlign;
    }

    /**
     * sets font for row header
     * 
     * @param rowHeaderFont
     */
    public void setRowHeaderFont( String rowHeaderFont ) {
        this.rowHeaderFont = rowHeaderFont;
    }

    /**
     * sets font size for row header
     * 
     * @param rowHeaderFontSize
     */
    public void setRowHeaderFontSize( String rowHeaderFontSize ) {
        this.rowHeaderFontSize = rowHeaderFontSize;
    }

    /**
     * sets italic for row header text.
     * 
     * @param rowHeaderItalic
     */
    public void setRowHeaderItalic( boolean rowHeaderItalic ) {
        this.rowHeaderItalic = rowHeaderItalic;
    }

    /**
     * sets bold for row header text.
     * 
     * @param rowHeaderBold
     */
    public void setRowHeaderBold( boolean rowHeaderBold ) {
        this.rowHeaderBold = rowHeaderBold;
    }

    /**
     * sets textcolor for row header
     * 
     * @param rowHeaderTextColor
     */
    public void setRowHeaderTextColor( String rowHeaderTextColor ) {
        this.rowHeaderTextColor = rowHeaderTextColor;
    }

    /**
     * sets to render column headers
     * 
     * @param colHeaders
     */
    public void setColHeaders( boolean colHeaders ) {
        this.colHeaders = colHeaders;
        if( ! _parentFormTag.format.equalsIgnoreCase("flash") ) {
            this.colHeaders = true; //only flash forms may hide colHeaders..
        }
    }

    /**
     * sets columns header alignment.
     * 
     * @param value
     */
    public void setColHeaderAlign( String value ) {
    	if ( alignValues.indexOf( value.trim().toUpperCase() ) == -1 ) {
        	throw new IllegalSwitchValueException( "CFGRID",
                    "ColHeaderAlign", value, alignValues );
    	}
        colHeaderAlign = value.trim().toUpperCase();
    }

    /**
     * sets column header font.
     * 
     * @param colHeaderFont
     */
    public void setColHeaderFont( String colHeaderFont ) {
        this.colHeaderFont = colHeaderFont;
    }

    /**
     * sets column header font size
     * 
     * @param colHeaderFontSize
     */
    public void setColHeaderFontSize( String colHeaderFontSize ) {
        this.colHeaderFontSize = colHeaderFontSize;
    }

    /**
     * sets italics on column headers.
     * 
     * @param colHeaderItalic
     */
    public void setColHeaderItalic( boolean colHeaderItalic ) {
        this.colHeaderItalic = colHeaderItalic;
    }

    /**
     * sets bold on column headers.
     * 
     * @param colHeaderBold
     */
    public void setColHeaderBold( boolean colHeaderBold ) {
        this.colHeaderBold = colHeaderBold;
    }

    /**
     * sets column header textcolor
     * 
     * @param colHeaderTextColor
     */
    public void setColHeaderTextColor( String colHeaderTextColor ) {
        this.colHeaderTextColor = colHeaderTextColor;
    }

    /**
     * sets the background color of the grid.
     * 
     * @param bgColor
     */
    public void setBgColor( String bgColor ) {
        this.bgColor = bgColor;
    }

    /**
     * sets the background color for a selected cell.
     * 
     * @param selectColor
     */
    public void setSelectColor( String selectColor ) {
        this.selectColor = selectColor;
    }

    /**
     * sets the selection mode
     * 
     * @param selectMode
     */
    public void setSelectMode( String selectMode ) {
        this.selectMode = selectMode;
    }

    /**
     * sets the maximum record to display in the grid.
     * 
     * @param maxRows
     */
    public void setMaxRows( int maxRows ) {
        this.maxRows = maxRows;
    }

    /**
     * sets the html text for embed applet to alert that browser does not
     * support java.
     * 
     * @param notSupported Content of the applet tag if it not supported by the
     *        broswer.
     */
    public void setNotSupported( String notSupported ) {
        this.notSupported = notSupported;
    }

    /**
     * sets whether the picture bar should be displayed.
     * 
     * @param pictureBar
     */
    public void setPictureBar( boolean pictureBar ) {
        this.pictureBar = pictureBar;
    }

    /**
     * sets the name of the picture for insert button on picture bar if no
     * picture on classpath.
     * 
     * @param insertButton
     */
    public void setInsertButton( String insertButton ) {
        this.insertButton = insertButton;
    }

    /**
     * sets the name of the picture for delete button on picture bar if no
     * picture on classpath.
     * 
     * @param deleteButton
     */
    public void setDeleteButton( String deleteButton ) {
        this.deleteButton = deleteButton;
    }

    /**
     * sets the name of the picture for sort ascending button on picture bar
     * if no picture on classpath.
     * 
     * @param sortAscendingButton
     */
    public void setSortAscendingButton( String sortAscendingButton ) {
        this.sortAscendingButton = sortAscendingButton;
    }

    /**
     * sets the name of the picture for sort descending button on picture bar
     * if no picture on classpath.
     * 
     * @param sortDescendingButton
     */
    public void setSortDescendingButton( String sortDescendingButton ) {
        this.sortDescendingButton = sortDescendingButton;
    }
    
    public void setStripeRows(boolean stripeRows){
        this.stripeRows = stripeRows; 
    }
    
    public void setMultiRowSelect(boolean multiRowSelect){
        this.multiRowSelect = multiRowSelect;    
    }
    
    public void setGroupField(String fieldName){
        this.groupField = fieldName;
    }

    public void setCollapsible(boolean collapsible){
        this.collapsible = collapsible;
    }
    
    public void setTitle(String title){
        this.title = title;
    }

    public void setStripeRowColor(String stripeRowColor){
        this.stripeRowColor = stripeRowColor;
    }

    public void setBind (String bind) {
      super.setBind (bind);
    }

    public void setBindOnLoad (boolean bindOnLoad) {
      super.setBindOnLoad (bindOnLoad);
    }    

    /**
     * sets page size.
     * 
     * @param pageSize
     */
    public void setPageSize(int pageSize){
      this.pageSize = pageSize;
      this.pageSizeDefined = true;
    }
    
    /**
     * sets preservePageOnSort.
     * 
     * @param preserve
     */
    public void setPreservePageOnSort(boolean preserve){
      preservePageOnSort = preserve;
    }
    
    /**
     * gets preservePageOnSort.
     */
    public boolean isPreservePageOnSort(){
      return preservePageOnSort;
    }
    
    /**
     * sets selectOnLoad.
     * 
     * @param selectOnLoad
     */
    public void setSelectOnLoad(boolean selectOnLoad){
      this.selectOnLoad = selectOnLoad;
    }
    
    /**
     * gets selectOnLoad.
     */
    public boolean isSelectOnLoad(){
      return selectOnLoad;
    }

    /**
     * gets page size.
     * 
     */
    public int getPageSize(){
      return pageSize;
    }

    public boolean isPageSizeDefined(){
      return pageSizeDefined;
    }
    
    public String getStripeRowColor(){
        return stripeRowColor;
    }
    
    public boolean getStripeRows(){
        return stripeRows;
    }
    
    public boolean isMultiRowSelect(){
        return multiRowSelect;
    }
    
    public String getGroupField(){
        return groupField;
    }
    
    public String getTitle(){
        return title;
    }

    public boolean isCollapsible(){
        return collapsible;
    }
    
    
    
    /**
     * @return Returns the query.
     */
    public QueryTable getQuery() {
        return this.query;
    }
    /**
     * @return Returns the columns.
     */
    public List getColumns() {
        return this.columns;
    }
    /**
     * @return Returns the selectMode.
     */
    public String getSelectMode() {
        return this.selectMode;
    }
    /**
     * @return Returns the insert.
     */
    public boolean isInsert() {
        return this.insert;
    }
    /**
     * @return Returns the insertButton.
     */
    public String getInsertButton() {
        return insertButton;
    }
    /**
     * @return Returns the delete.
     */
    public boolean isDelete() {
        return delete;
    }
    /**
     * @return Returns the deleteButton.
     */
    public String getDeleteButton() {
        return deleteButton;
    }
    /**
     * @return Returns the autoWidth.
     */
    public boolean getAutoWidth() {
        return autoWidth;
    }
    /**
     * @return Returns the id.
     */
    public String getIdAttribute() {
        return id;
    }
    /**
     * @return Returns the align.
     */
    public String getAlign() {
        return align;
    }
    /**
     * @return Returns the appendKey.
     */
    public boolean isAppendKey() {
        return appendKey;
    }
    /**
     * @return Returns the bgColor.
     */
    public String getBgColor() {
        return bgColor;
    }
    /**
     * @return Returns the bold.
     */
    public boolean isBold() {
        return bold;
    }
    /**
     * @return Returns the colHeaderAlign.
     */
    public String getColHeaderAlign() {
        return colHeaderAlign;
    }
    /**
     * @return Returns the colHeaderBold.
     */
    public boolean isColHeaderBold() {
        return colHeaderBold;
    }
    /**
     * @return Returns the colHeaderFont.
     */
    public String getColHeaderFont() {
        return colHeaderFont;
    }
    /**
     * @return Returns the colHeaderFontSize.
     */
    public String getColHeaderFontSize() {
        return colHeaderFontSize;
    }
    /**
     * @return Returns the colHeaderItalic.
     */
    public boolean isColHeaderItalic() {
        return colHeaderItalic;
    }
    /**
     * @return Returns the colHeaders.
     */
    public boolean isColHeaders() {
        return colHeaders;
    }
    /**
     * @return Returns the colHeaderTextColor.
     */
    public String getColHeaderTextColor() {
        return colHeaderTextColor;
    }
    /**
     * @return Returns the font.
     */
    public String getFont() {
        return font;
    }
    /**
     * @return Returns the fontSize.
     */
    public String getFontSize() {
        return fontSize;
    }
    /**
     * @return Returns the format.
     */
    public String getFormat() {
        return format;
    }
    /**
     * @return Returns the gridDataAlign.
     */
    public String getGridDataAlign() {
        return gridDataAlign;
    }
    /**
     * @return Returns the gridLines.
     */
    public boolean isGridLines() {
        return gridLines;
    }
    /**
     * @return Returns the highlightHref.
     */
    public boolean isHighlightHref() {
        return highlightHref;
    }
    /**
     * @return Returns the href.
     */
    public String getHref() {
        return href;
    }
    /**
     * @return Returns the hrefKey.
     */
    public String getHrefKey() {
        return hrefKey;
    }
    /**
     * @return Returns the hSpace.
     */
    public String getHSpace() {
        return hSpace;
    }
    /**
     * @return Returns the id.
     */
    public String getId() {
        return id;
    }
    /**
     * @return Returns the italic.
     */
    public boolean isItalic() {
        return italic;
    }
    /**
     * @return Returns the maxRows.
     */
    public int getMaxRows() {
        return maxRows;
    }
    /**
     * @return Returns the notSupported.
     */
    public String getNotSupported() {
        return notSupported;
    }
    /**
     * @return Returns the onChange.
     */
    public String getOnChange() {
        return onChange;
    }
    /**
     * @return Returns the onLoad.
     */
    public String getOnLoad() {
        return onLoad;
    }
    /**
     * @return Returns the pictureBar.
     */
    public boolean isPictureBar() {
        return pictureBar;
    }
    /**
     * @return Returns the query name.
     */
    public String getQueryName() {
        return queryName;
    }
    /**
     * @return Returns the rowHeaderAlign.
     */
    public String getRowHeaderAlign() {
        return rowHeaderAlign;
    }
    /**
     * @return Returns the rowHeaderBold.
     */
    public boolean isRowHeaderBold() {
        return rowHeaderBold;
    }
    /**
     * @return Returns the rowHeaderFont.
     */
    public String getRowHeaderFont() {
        return rowHeaderFont;
    }
    /**
     * @return Returns the rowHeaderFontSize.
     */
    public String getRowHeaderFontSize() {
        return rowHeaderFontSize;
    }
    /**
     * @return Returns the rowHeaderItalic.
     */
    public boolean isRowHeaderItalic() {
        return rowHeaderItalic;
    }
    /**
     * @return Returns the rowHeaders.
     */
    public boolean isRowHeaders() {
        return rowHeaders;
    }
    /**
     * @return Returns the rowHeaderTextColor.
     */
    public String getRowHeaderTextColor() {
        return rowHeaderTextColor;
    }
    /**
     * @return Returns the rowHeaderWidth.
     */
    public String getRowHeaderWidth() {
        return rowHeaderWidth;
    }
    /**
     * @return Returns the rowHeight.
     */
    public String getRowHeight() {
        return rowHeight;
    }
    /**
     * @return Returns the rows.
     */
    public ArrayList getRows() {
        return rows;
    }
    /**
     * @return Returns the selectColor.
     */
    public String getSelectColor() {
        return selectColor;
    }
    /**
     * @return Returns the sort.
     */
    public boolean isSort() {
        return sort;
    }
    /**
     * @return Returns the sortAscendingButton.
     */
    public String getSortAscendingButton() {
        return sortAscendingButton;
    }
    /**
     * @return Returns the sortDescendingButton.
     */
    public String getSortDescendingButton() {
        return sortDescendingButton;
    }
    /**
     * @return Returns the tagData.
     */
    public GridTagData getTagData() {
        return tagData;
    }
    /**
     * @return Returns the target.
     */
    public String getTarget() {
        return target;
    }
    /**
     * @return Returns the textColor.
     */
    public String getTextColor() {
        return textColor;
    }
    /**
     * @return Returns the vSpace.
     */
    public String getVSpace() {
        return vSpace;
    }

    // helper methods.
    protected void addRow( GridRowData row ) {
        rows.add( row );
    }

    protected void addColumn( GridColumnData col ) {
        columns.add( col );

        if( query != null )
            if( query.findColumn( col.getName() ) == 0 )
                throw new IllegalQueryColumnException( queryName,
                        "CFGRIDCOLUMN", col.getName() );
    }

    private void validateAttributes() throws IllegalAccessException {
        if( name.trim().equals( "" ) )
            throw new EmptyGridNameException();
        
        id = (String)props.get( "id" );
        if( id == null )
            id = name;

        if ( format.equals( "HTML" ) ) {
        	if ( bind!=null ) {
				// Cannot have query in combination with bind
				if ( queryName!=null ) {
					throw new InvalidAJAXGridAttributeCombinationException();
				}
				// If selectmode = EDIT, then should have onChange attribute. 
				if ( selectMode!=null && selectMode.equalsIgnoreCase( "EDIT" ) ) {
					if ( onChange==null ) {
						throw new AJAXGridOnChangeRequiredException();
					}
				}
			}
        } else if ( bind!=null ) {
        	throw new GridBindNotAllowedException();
        }
        
        if ( queryName!=null ) {
        	Object q = pageContext.findAttribute( queryName );
        	if ( q instanceof QueryTable ) {
        		query = (QueryTable)q;
        	} else {
				throw new InvalidTagAttributeException( "CFGrid", "Query", queryName );
			}
        }
    }
    
    // marks the grid when it is nested inside a window tag
    private void checkIfChild(){
        for( Tag t = getParent(); t != null; t = t.getParent() ) {
            if( t instanceof WindowTag ) {
                hasWindowParent = true;
            }
        }
    }
    public int doStartTag() throws JspException {
        try {
            validateAttributes();
        } catch( IllegalAccessException e ) {
            throw new JspException( e );
        }

        _parent = findFormParent();
        tagData = new GridTagData( this );
        _parent.addChild( tagData );

        // grid inside an Applet or grid inside a Flash is sized by default.
        if(width == null && height == null && !format.equalsIgnoreCase("HTML") && ( _parentFormTag.format.equalsIgnoreCase("HTML") || _parentFormTag.format.equalsIgnoreCase("XML") ) ) {
                setWidth("300");
                setHeight("300");
        }

        if( _parentFormTag.format.equals( "HTML" ) && format.equals( "HTML" ) ) {
        	HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
        	this.checkIfChild();
            ajaxGridHelper = new AjaxGridHelper(this, pageContext, hasWindowParent);
            
            htmlAssembler.newLine();
            htmlAssembler.openDivTag( ajaxGridHelper.getGridId(), null, AjaxGridHelper.getStyle(this) );
            htmlAssembler.closeDivTag();
                                    
            try {
                htmlAssembler.writeHtml(out);
            } catch( IOException ioEx ) {
                throw new JspException( ioEx );
            }
        }

        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        if( format.equalsIgnoreCase( "HTML" ) && bind != null && ( columns == null || columns.size() == 0 ) )
            throw new HTMLGridNoColumnException();

        // do additional validation for autoExpand.
        boolean autoExpandAlreadySet = false;
        for( int i = 0; i < columns.size(); i++ ) {
            GridColumnData column = ( GridColumnData )columns.get( i );
            if( column.isAutoExpand() ) {
                if( autoExpandAlreadySet ) {
                    throw new MultipleAutoExpandColumnException();
                }
                autoExpandAlreadySet = true;
            }
        }

        // grids without columns, but with a query will display all columns.
        if( query != null && ( columns == null || columns.size() == 0 ) ) {
            try {
                int colCount = query.getMetaData().getColumnCount();
                for( int i = 1; i <= colCount; i++ ) {
                    GridColumnData tag = new GridColumnData();
                    tag.setName( query.getMetaData().getColumnName( i ) );
                    tag.setHeader( query.getMetaData().getColumnName( i ) );
                    addColumn( tag );
                }
            } catch( SQLException s ) {

            }
        }

        /**
         * for each row -> take the delimited values -> match them with the
         * columns -> add then to the a query result set and pass the resulting
         * set on.
         */
        if( query == null && rows.size() >= 0 ) {
            if( columns.size() == 0 )
                throw new GridNoColumnException();

            // create a blank query with as many columns as this tag has.
            StringBuffer colList = new StringBuffer();
            for( int i = 0; i < columns.size(); i++ ) {
                colList.append( ( ( GridColumnData )columns.get( i ) ).getName() );
                if( i != columns.size() - 1 ) {
                    colList.append( "," );
                }
            }

            QueryTable q = QueryFunction.QueryNew( colList.toString() );

            for( int j = 0; j < rows.size(); j++ ) {
                String data = ( ( GridRowData )rows.get( j ) ).data;
                String delimiter = ( ( GridRowData )rows.get( j ) ).delimiter;

                String[] cols = q.getColumnList();

                QueryFunction.QueryAddRow( q );

                for( int k = 0; k < cols.length; k++ ) {
                    if( k < CFPage.ListLen( data, delimiter ) ) {
                        QueryFunction.QuerySetCell( q, cols[ k ], CFPage.ListGetAt( data, k + 1,
                                delimiter ) );
                    }
                }
            }
            query = q;
        }

        if( query != null && query.findColumn( "CFGRIDROWINDEX" ) == 0 ) {
            ArrayList indexArray = new ArrayList( rows.size() );
            for( int c = 1; c <= query.getRowCount(); c++ )
                indexArray.add( new Integer( c ) );

            QueryFunction.QueryAddColumn( query, "CFGRIDROWINDEX", "CF_SQL_INTEGER", indexArray );
        }

        if( ( _parentFormTag.format.equals( "HTML" ) || _parentFormTag.format.equals( "XML" ) ) && format.equals( "APPLET" ) ) {

            CFGridHelper gridHelper = new CFGridHelper( query, this );

            try {

                Scope scope = ( ( NeoPageContext )pageContext ).SymTab_findBuiltinScope("CGI");
                String userAgent = ( String )scope.get( "HTTP_USER_AGENT" );

                //IE needs to have the object tag, even though this is not valid HTML
                if( userAgent.indexOf( "MSIE" ) != -1 ) {
                    body = gridHelper.getObjectTagString( this );
                    tagData.body = body;
                    out.write( body );
                }
                else {
                    body = gridHelper.getEmbedTagString( this );
                    tagData.body = body;
                    out.write( body );
                }
            } catch( IOException e ) {
                throw new JspException( e );
            }
        }
        else if( ( _parentFormTag.format.equals( "HTML" ) || _parentFormTag.format.equals( "XML" ) ) && format.equals( "FLASH" ) ) {
            // populate the cache as well
            String id = populateFormCache();

            MxmlObject mxmlObject = new MxmlObject();
            mxmlObject.addGrid( this );
            ( mxmlObject.getFlashVarProps() ).put( "__" + name + "_cacheid", id );

            try {
                String body = ( new MxmlOutput() ).compile( pageContext, mxmlObject );
                tagData.body = body;
                out.write( body );
            } catch ( Exception e ) {
                throw new JspException( e );
            }
            pageContext.setAttribute( name, mxmlObject.toString() );            
        }
        else if( _parentFormTag.format.equals( "HTML" ) && format.equals( "MXML" ) ) {
            MxmlObject mxmlObject = new MxmlObject();
            mxmlObject.addGrid( this );
            pageContext.setAttribute( name, mxmlObject.toString() );
                            
        } else if( _parentFormTag.format.equals( "MXML" ) || _parentFormTag.format.equals( "FLASH" ) ) {
            if ( _parentFormTag.mxmlObject == null ) {
                ;
            } 
            String id = populateFormCache();
            ( _parentFormTag.mxmlObject.getFlashVarProps() ).put( "__" + name + "_cacheid", id );
                
        }
        else if( _parentFormTag.format.equals( "HTML" ) && format.equals( "XML" ) ) {
        	    CFGridHelper gridHelper = new CFGridHelper( query, this );

        	    Element xml = gridHelper.getXML( tagData );

                tagData.body = gridHelper.toString( xml );
                
                pageContext.setAttribute( name, gridHelper.toString( xml ) );
                
        } else if( _parentFormTag.format.equals( "HTML" ) && format.equals( "HTML" ) ) {
            try {
                ajaxGridHelper.generate(out);
            } catch( IOException ioEx ) {
                throw new JspException( ioEx );
            }
        } else if( _parentFormTag.format.equals( "XML" ) && format.equals( "XML" ) ) {
        	
        }
        body = null;

        // end of grid found. Let us wipe clean!
        tagData = null;
        message = null;
        rows = new ArrayList();
        columns = new ArrayList();
        format = "APPLET";
        onChange = null;
        autoWidth = false;
        vSpace = null;
        hSpace = null;
        align = null;
        query = null;
        queryName = null;
        insert = false;
        delete = false;
        sort = false;
        font = null;
        fontSize = null;
        italic = false;
        bold = false;
        textColor = null;
        href = null;
        hrefKey = null;
        target = null;
        appendKey = true;
        highlightHref = true;
        gridDataAlign = "Left";
        gridLines = true;
        rowHeight = null;
        rowHeaders = true;
        rowHeaderAlign = "Left";
        rowHeaderFont = null;
        rowHeaderFontSize = null;
        rowHeaderWidth = null;
        rowHeaderItalic = false;
        rowHeaderBold = false;
        rowHeaderTextColor = null;
        colHeaders = true;
        colHeaderAlign = "Left";
        colHeaderFont = null;
        colHeaderFontSize = null;
        colHeaderItalic = false;
        colHeaderBold = false;
        colHeaderTextColor = null;
        bgColor = null;
        selectColor = null;
        selectMode = "Browse";
        maxRows = 0;
        notSupported = "<b> Browser must support Java to view ColdFusion Java Applets</b>";
        pictureBar = false;
        insertButton = "insert";
        deleteButton = "delete";
        sortAscendingButton = "SortAsc";
        sortDescendingButton = "SortDesc";
        pageSizeDefined = false;
        stripeRows   = false;
        multiRowSelect = false;
        collapsible  = false;
        groupField   = null;        
        title        = null;
        stripeRowColor = null;
        selectOnLoad = true;
        ajaxGridHelper = null;
        pageSize = DEFAULT_PAGESIZE;
        preservePageOnSort = false;
        onLoad = null;

        return EVAL_PAGE;
    }

    private String populateFormCache() {
        QueryTable q = query;
        
        if ( query!=null ) {
            int rowCount = query.getRowCount();
            try {
                if ( maxRows>0 && maxRows<rowCount )
                    q = new QueryTable( query, maxRows );
            } catch ( IllegalAccessException ex ) {
                q = query;
            } catch ( SQLException ex ) {
                q = query;
            }
        }
        String cacheId = super.populateFormCache(q);
        
        return cacheId;
    }
    
    /**
     * releases the grid tag object
     */
    public void release() {
        super.release();
    }
    
    public class GridBindNotAllowedException extends TagValidationException {}
    public class AJAXGridOnChangeRequiredException extends TagValidationException {}
    public class InvalidAJAXGridAttributeCombinationException extends TagValidationException {}
    public class EmptyGridNameException extends TagValidationException {}
    public class MultipleAutoExpandColumnException extends ApplicationException {}
    public class HTMLGridNoColumnException extends ApplicationException {}
}
