package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ApplicationException;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.html.form.GridColumnData;
import coldfusion.tagext.html.form.GridTag;
import coldfusion.tagext.validation.AttributeNotSupportedException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * This class does the heavy lifting for the <cfgrid> tag.
 * For each grid it generates the required markup and javascript
 */
public class AjaxGridHelper implements AjaxImport
{
	public static final String IMPORT_TAGNAME = "CFGRID";

	// Include the main JS file
	private static final String CFGRID_JS = "/package/cfgrid.js";
	/**
	 * Colour key value in the selection column in grid
	 */
	private static final String SELECTED_COLOUR_CLASS = ".x-grid-row-selected";

	// Default background colour for selected grid rows
	private static final String SELECTED_BG_COLOUR_DEFAULT = "white";

	/**
	 * Columns of type String. Text Alphabetical sort
	 */
	private static final int COL_TYPE_STRING = 0;

	/**
	 * Columns of type numeric. Numeric sort
	 */
	private static final int COL_TYPE_NUMBER = 1;

	/**
	 * Columns of type BOOLEAN. Text Alphabetical sort
	 */
	private static final int COL_TYPE_BOOLEAN = 2;

	/**
	 * Columns of type date
	 */
	private static final int COL_TYPE_DATE = 3;

	/**
	 * Columns of type combobox. For drop down selection
	 */
	private static final int COL_TYPE_COMBOBOX = 4;

	private static final String GRIDTAG = "CFGRID";

	/**
	 * The name of the JavaScript function which is called when the grid pages.<br>
	 * Only used for dynamic grids.
	 */
	private static final String DATA_FN = "getData";

	// Prefix used for the id of the <div> that wraps a grid
	private static final String GRID_ID_PREFIX = "cfgrid";

	/**
	 * Variable that holds the Data Store for the grid
	 */
	private static final String DATA_MODEL = "_cf_gridDataModel";

	/**
	 * Variable that holds the DataProxy for the dynamic grid
	 */
	private static final String DATA_PROXY = "_cf_gridDataProxy";

	/**
	 * The scope to be used for the bind function when it is executed to provide the data for an dynamic grid.
	 */
	private static final String DATA_FN_SCOPE = "_cf_scope";

	/**
	 * The  argument to be used for the <b>success</b> bind callback function when it is executed.<br>
	 */
	private static final String DATA_FN_ARG = "_cf_arg";

	// The name of the params that are used to call the bind function that provides row data for the grid
	// when paging and sorting

	/**
	 * The reader passed to the bind function
	 */
	private static final String DATA_FN_READER = "_cf_reader";

	private static final String DATA_FN_CALLBACK = "_cf_callback";

	private static final String DATA_FN_ERROR_HANDLER = "_cf_grid_errorhandler";

	/**
	 * The name of the parameter that specifies the page number that should be moved to
	 */
	public static final String DATA_FN_PAGE = "cfgridpage";

	/**
	 * The name of the parameter that specifies the number of elements per page
	 */
	public static final String DATA_FN_PAGESIZE = "cfgridpagesize";

	/**
	 * Column on which Sorting is to be performed
	 */
	public static final String DATA_FN_SORTCOL = "cfgridsortcolumn";

	/**
	 * Direction of sort for the sorting column
	 */
	public static final String DATA_FN_SORTDIR = "cfgridsortdirection";

	/**
	 * The JavaScript name with which the <cfgrid> tag is referenced.<br>
	 * The variable will be set to the grid's actual id in generated code.
	 */
	private static final String GRIDNAME = "_cf_gridname";

	/**
	 * Variable that holds the checkbox selection model used for multi-row selection
	 */
	private static final String SELECTION_MODEL = "_cf_selectionModel";

	/**
	 * Parameters of the dynamic grid JavaScript function that retrieves data
	 */
	private static final String[] DATA_FN_PARAMS = { DATA_PROXY, DATA_FN_PAGE, DATA_FN_PAGESIZE, DATA_FN_SORTCOL,
			DATA_FN_SORTDIR, DATA_FN_ERROR_HANDLER, DATA_FN_CALLBACK, DATA_FN_SCOPE, DATA_FN_ARG, DATA_FN_READER };

	/**
	 * Colmodel
	 */
	private static final String COL_MODEL = "_cf_gridColModel";

	/**
	 * Prefix for the JavaScript two-dimensional array used to hold the page data
	 */
	private static final String OPEN_DATA = "var _cf_gridData = [";

	/**
	 * Suffix for the JavaScript two-dimensional array used to hold the page data
	 */
	private static final String CLOSE_DATA = "];";

	private static final String DATA_MODEL_STRING = "Ext.define('cf_gridmodel', { extend: 'Ext.data.Model', fields: _cf_gridColModel,"
			+ "idProperty : 'CFGRIDROWINDEX' });";

	/**
	 * Prefix for JS variable holding grid data when grid is static
	 */
	private static final String CONSTRUCT_STATIC_DATA_MODEL = "var _cf_gridDataModel = Ext.create('Ext.data.Store', { "
			+ "model : 'cf_gridmodel', "
			+ "data: _cf_gridData,"
			+ "proxy: {  type: 'memory',"
			+ "reader : new Ext.data.reader.Array({id:_cf_gridColModel.length-1}, _cf_gridColModel)"
			+ "}});";

	/**
	 * Prefix for JS variable holding grid data when grid is grouping
	 */
	private static final String CONSTRUCT_STATIC_GROUPROW_DATA_MODEL_START = "var _cf_gridDataModel = Ext.create('Ext.data.Store', { "
			+ "groupField :";

	/**
	 * Suffix for JS variable holding grid data when grid is grouping
	 */
	private static final String CONSTRUCT_STATIC_GROUPROW_DATA_MODEL_END = ", "
			+ "model : 'cf_gridmodel', " + "data: _cf_gridData,"
			+ "proxy: {  type: 'memory',"
			+ "reader : new Ext.data.reader.Array({id:_cf_gridColModel.length-1}, _cf_gridColModel)"
			+ "}});";

	/**
	 * Prefix for dynamic grid data store
	 */
	private static final String OPEN_CONSTRUCT_DYNAMIC_DATA_MODEL = "var _cf_gridDataModel = "
			+ "Ext.create('Ext.data.Store',{ " + "model : 'cf_gridmodel',"
			+ "proxy:{type: 'customcfajax',"
			+ "reader:" + " {type: 'my-json',root: 'data',totalProperty: 'totalrows'},"
			+ "url:";

	private static final String OPEN_CONSTRUCT_DYNAMIC_DATA_MODEL_JS = "var _cf_gridDataModel = "
	+ "Ext.create('Ext.data.Store',{ " + "model : 'cf_gridmodel',"
	+ "proxy:{type: 'jsajax',"
	+ "reader:" + " {type: 'my-json',root: 'data',totalProperty: 'totalrows'}";

	private static final String CLOSE_CONSTRUCT_DYNAMIC_DATA_MODEL = "}, remoteSort:true, sortInfo:true});";

	/**
	 * Prefix for dynamic grid data store with grouprow
	 */
	private static final String OPEN_CONSTRUCT_DYNAMIC_GROUPROW_DATA_MODEL = "var _cf_gridDataModel = "
			+ "new Ext.data.GroupingStore({proxy:new ColdFusion.Grid.ExtProxy(";

	private static final String CLOSE_CONSTRUCT_DYNAMIC_GROUPROW_DATA_MODEL = "), "
			+ "reader:new ColdFusion.Grid.ExtReader(_cf_gridColModel), remoteSort:true, sortInfo:{field:";

	/**
	 * Dynamic grid, set data in model
	 */
	private static final String LOAD_DATA_FN = "ColdFusion.Grid.loadData";

	private static final String CHECK_BOX_INIT = "new ColdFusion.Grid.CheckColumn({";

	/**
	 * The name of the JavaScript function which is called when a cell value in the grid has changed in the edit mode.
	 */
	private static final String CHANGE_FN = "onChange";

	/**
	 * The action performed on the row (add\delete).
	 */
	private static final String CHANGE_FN_ACTION = "cfgridaction";

	/**
	 * The row being added\deleted.
	 */
	private static final String CHANGE_FN_ROW = "cfgridrow";

	/**
	 * The new value of the modified cell.
	 */
	private static final String CHANGE_FN_CHANGED = "cfgridchanged";

	/**
	 * Callback name used for the onChange bind
	 */
	private static final String CHANGE_FN_CALLBACK = "_cf_gridchangecallback";

	/**
	 * Handle for the grid passed to the onChange function
	 */
	private static final String CHANGE_FN_GRID = "_cf_grid";

	/**
	 * Handle for the error handler function
	 */
	private static final String CHANGE_FN_ERROR_HANDLER = "_cf_grid_errorhandler";

	/**
	 * Read-only list of properties needed for grid's services
	 */
	private static final String CHANGE_FN_GRID_PROPERTIES = "_cf_grid_properties";

	/**
	 * Read-only String to put text in grid cell columns aligned left
	 */
	private static final String STYLE_GRID_TEXT_LEFT_ALIGN = "  .x-grid-header-offset { text-align: left; }";

	private static final String[] CHANGE_FN_PARAMS = { CHANGE_FN_ACTION, CHANGE_FN_ROW, CHANGE_FN_CHANGED,
			CHANGE_FN_CALLBACK, CHANGE_FN_GRID, CHANGE_FN_ERROR_HANDLER, CHANGE_FN_GRID_PROPERTIES };

	/**
	 * Prefix for JavaScript array to hold column information
	 */
	private static final String OPEN_COL_MODEL = "var _cf_gridColModel = [";

	/**
	 * Suffix for JavaScript array to hold column information
	 */
	private static final String CLOSE_COL_MODEL = "];";

	/**
	 * Property for column model to set column header
	 */
	private static final String COL_HEADER = "header:";

	/**
	 * Property for column model to set sort type
	 */
	private static final String COL_SORT_TYPE = "sortType:";

	/**
	 * Property for column model
	 */
	private static final String COL_SORTABLE = "sortable:";

	/**
	 * Property for column model to set column width
	 */
	private static final String COL_WIDTH = "width:";

	/**
	 * Property for column model to set column editor
	 */
	private static final String COL_EDITOR = "editor:";

	/**
	 * Property for column hidden
	 */
	private static final String COL_HIDDEN_TRUE = "hidden:true";

	/**
	 * Property for column name
	 */
	private static final String COL_NAME = "'colName':";

	/**
	 * Property for column model
	 */
	private static final String NAME = "'name':";

	/**
	 * Property for column model to set dataindex
	 */
	private static final String DATA_INDEX = "dataIndex:";

	/**
	 * Property to set column ID
	 */
	private static final String ID = "id:";

	/**
	 * Property for hiding col menu
	 */
	private static final String MENU_DISABLED = "menuDisabled:";

	/**
	 * Property for column model to set if the column is editable
	 */
	private static final String EDITABLE = "editable:";

	/**
	 * Prefix for column header style class
	 */
	private static final String HEADER_CLASS_PREFIX = "x-grid-hd-";

	/**
	 * Prefix for column style
	 */
	private static final String COL_CLASS_PREFIX = "x-grid-cell-";

	/**
	 * Style class for individual row
	 */
	private static final String ROW_CLASS = "x-grid-row";

	/**
	 * Style class for alternate row
	 */
	private static final String STRIPE_ROW_CLASS = "x-grid-row-alt";

	/**
	 * Sort types for each column type
	 */
	private static final String[] COL_SORT_TYPES = new String[5];
	static {
		COL_SORT_TYPES[COL_TYPE_STRING] = "'asUCString'";
		COL_SORT_TYPES[COL_TYPE_NUMBER] = "'asFloat'";
		COL_SORT_TYPES[COL_TYPE_BOOLEAN] = "'asUCString'";
		COL_SORT_TYPES[COL_TYPE_DATE] = "'asDate'";
		COL_SORT_TYPES[COL_TYPE_COMBOBOX] = "'asUCString'";
	};

	/* What follows are the values we put in the column model to assign editors to columns */

	private static final String EDITOR_OPEN = "{xtype:'combobox'";

	private static final String NEW_EDITOR_OPEN = "new new Ext.form.";

	private static final String EDITOR_CLOSE = "())";

	private static final String[] COL_EDITOR_TYPES;
	static {
		COL_EDITOR_TYPES = new String[5];
		COL_EDITOR_TYPES[COL_TYPE_STRING] = "TextField";
		COL_EDITOR_TYPES[COL_TYPE_NUMBER] = "NumberField";
		COL_EDITOR_TYPES[COL_TYPE_BOOLEAN] = "Checkbox";
		COL_EDITOR_TYPES[COL_TYPE_DATE] = "DateField";
		COL_EDITOR_TYPES[COL_TYPE_COMBOBOX] = "ComboBox";
	};

	private static final String DATE_FIELD_RENDERER_FUNC_NAME = "ColdFusion.Grid.formatDate";

	private static final String DATE_FIELD_CONVERT_FUNC_NAME = "ColdFusion.Grid.convertDate";

	private SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMMM, dd yyyy HH:mm:ss");

	private static final String TEXT_FIELD_EDITOR = "'textfield'";

	private static final String NUMBER_FIELD_EDITOR = "'numberfield'";

	/**
	 * support for display the checkbox when editing
	 */
	private static final String BOOLEAN_EDITOR = "'checkbox'";

	/**
	 * Prefix for set combobox editor
	 */
	private static final String COMBOBOX_EDITOR_BEGIN = "{xtype:'combobox'"
			+ ",triggerAction: 'all', transform:'";

	private static final String COMBOBOX_EDITOR_END = "', lazyRender:true, editable:false,listClass: 'x-combo-list-small'}";

	private static final String DATE_FIELD_EDITOR = "{xtype:'datefield'" + ", format:";

	/**
	 * Default date format if none supplied in the cfgrid/cfgridcolumn tag.
	 */
	private static final String DEFAULT_DATE_FORMAT = "m/d/y";

	/**
	 * Prefix for population of an array that specifies cellclick actions for each column in the grid
	 */
	private static final String OPEN_CELL_CLICK_INFO = "{'appendKey':";

	private static final String OPEN_CELL_CLICK_COLINFO = "colInfo:[";

	private static final String CELL_CLICK_COLINFO_HREF = "'href':";

	private static final String CELL_CLICK_COLINFO_HREFKEY = "'hrefKey':";

	private static final String CELL_CLICK_COLINFO_TARGET = "'target':";

	/**
	 * Prefix for set combobox editor for selection
	 */
	private static final String COL_EDITOR_SELECT = ",transform:'";

	private static final String COL_EDITOR_SELECT_CLOSE = "',lazyRender:true,editable:false, triggerAction: 'all'}";

	/**
	 * Prefix for grid initialisation call
	 */
	private static final String OPEN_GRID_INIT = "ColdFusion.Grid.init(";

	/**
	 * Prefix for select editor to show the value in drop down
	 */
	private static final String SELECT_EDITOR_PREFIX = "cf_grid_select";

	private static final String COMMA = ",";

	/**
	 * Opening and closing tags for select editor option
	 */
	private static final String OPEN_SELECT_TAG = "<select id='";

	private static final String END_SELECT_TAG = "' class='ygrid-editor'>";

	private static final String CLOSE_SELECT_TAG = "</select>";

	/**
	 * Opening and closing tags for select options
	 */
	private static final String OPEN_OPTION_TAG = "<option value='";

	private static final String INFIX_OPTION_TAG = "'>";

	private static final String CLOSE_OPTION_TAG = "</option>";

	private static final String OPEN_SET_ACTIONS = "ColdFusion.objectCache[";

	private static final String INFIX_SET_ACTIONS = "] = new ColdFusion.Grid.Actions(";

	private static final String CLOSE_SET_ACTIONS = ");";

	/**
	 * Default text colour for the cells of the grid, if no colour is specified
	 */
	private static final String DEFAULT_TEXT_COLOUR = "#0B333C";

	private static final String DEFAULT_SELECT_COLOUR = "#7FCDFE";

	/**
	 * Additional style for grid div
	 */
	private static final String GRID_DIV_STYLE = "border: 1px solid #cccccc; overflow: hidden;";

	/**
	 * Img place holder key for the column model
	 */
	private static final String HEADER_IMG_SOURCE_HOLDER_KEY = "IMG_PLACE_HOLDER";

	/**
	 * Header image markup for header image / icons support
	 */
	private static final String HEADER_IMG_MARKUP = "<img style=\"background-repeat:no-repeat;overflow:hidden;"
			+ "margin-left:2px;vertical-align:middle;\" "
			+ "src=\""
			+ HEADER_IMG_SOURCE_HOLDER_KEY + "\"/>";

	/**
	 * Variable that holds the Selection Model for the grid
	 */
	private static final String CONSTRUCT_CHECK_BOX_SELECTION_ = " var " + SELECTION_MODEL + " = "
			+ "new Ext.selection.CheckboxModel();";

	private static final String CELL_EDIT_PLUGIN_VAR = "_cf_celleditplugin";

	private static final String CELL_EDIT_PLUGIN = " var " + CELL_EDIT_PLUGIN_VAR + " = Ext.create('Ext.grid.plugin.CellEditing',"
			+ "{clicksToEdit:1});";

	/**
	 * Instance of in page HTML assembler that is used to write the HTML and JavaScript for the Grid
	 */
	private HtmlAssembler htmlAssembler;

	/**
	 * The grid tag being processed.
	 */
	private GridTag gridTag;

	/**
	 * List of column data tags in the tag
	 */
	private List columns;

	private PageContext pageContext;

	/**
	 * Whether the select mode is edit
	 */
	private boolean isEdit;

	private boolean isStatic;

	/**
	 * Columns info
	 */
	private int[] columnTypes;

	private StringBuffer selectEditorBuffer;

	// 'id' of select editor
	private int selectId = 0;

	private StringBuffer styles = new StringBuffer();

	private String gridId;

	private String onChangeFunction;

	private BindProcessor bindProcessor;

	private String checkBoxColumnModelVarName = null;

	private boolean hasWindowParent = false;

	private List pluginsList = new ArrayList();

	private String autoExpandColumn = "";


	public AjaxGridHelper(GridTag gridTag, PageContext context, Boolean hasWindowParent)
	{
		this.gridTag = gridTag;
		this.columns = gridTag.getColumns();
		this.pageContext = context;
		this.hasWindowParent = hasWindowParent;
		htmlAssembler = HtmlAssembler.getInstance(context, true);
		gridId = GRID_ID_PREFIX + htmlAssembler.getId();
	}

	AjaxGridHelper()
	{
	}

	/**
	 * @see AjaxImport#generateImports
	 */
	public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
		htmlAssembler.setAjaxComponent(true);
		htmlAssembler.importStylesheet("/resources/ext/css/ext-all.css");
		htmlAssembler.importStylesheet("/resources/cf/cf.css");
		htmlAssembler.importJS("/yui/yahoo-dom-event/yahoo-dom-event.js");
		htmlAssembler.importJS("/yui/animation/animation-min.js");
		htmlAssembler.importJS("/ext/ext-all.js");
		htmlAssembler.importJS("/ext/source/widgets/DataView.js");
		htmlAssembler.importJS("/ext/source/widgets/SplitButton.js");
		htmlAssembler.importJS("/package/cfajax.js");
		htmlAssembler.importJS(CFGRID_JS);
	}

	public String getGridId() {
		return this.gridId;
	}

	/**
	 * Method generate JS for grid, rendering happens on onload event.
	 */
	public void generate(JspWriter out) throws IOException, JspException
	{
		AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);
		if (gridTag.getWidth() != null && (gridTag.getWidth().trim().endsWith("%"))
				|| (gridTag.getHeight() != null && (gridTag.getHeight()).trim().endsWith("%")))
			throw new HeightWidthInPercentageNotSupportedException();

		/*
		 * Add a hidden CFGRIDROWINDEX column
		 */
		QueryTable query = gridTag.getQuery();
		if (query != null && query.findColumn("CFGRIDROWINDEX") != 0) {
			GridColumnData gridColData = new GridColumnData();
			gridColData.setName("CFGRIDROWINDEX");
			gridColData.setDisplay(false);
			columns.add(gridColData);
		}
		isEdit = gridTag.getSelectMode().equalsIgnoreCase("EDIT");
		isStatic = gridTag.getBind() == null;
		if (isStatic) {
			if (gridTag.isPageSizeDefined()) {
				throw new PageSizeNotAllowedForStaticGridException();
			}
		} else {
			// Error check group attribute
			if(gridTag.getGroupField()!=null && gridTag.getGroupField().length()>0)
				throw new GroupFieldNotAllowedForDynamicGridException();
		}

		// Generate the styles first
		generateStyles();

		// Generate the assembled JavaScript
		htmlAssembler.openScriptTag();
		// Register the grid actions in ColdFusion.objectCache[]
		htmlAssembler.appendContent(OPEN_SET_ACTIONS).appendContent(gridTag.getIdAttribute(), true)
						.appendContent(INFIX_SET_ACTIONS)
							.appendContent(gridId, true).appendContent(CLOSE_SET_ACTIONS).newLine();
		// Function to initialise grid on page load
		String initFn = htmlAssembler.openFunction(GRIDTAG, "initAjaxGrid", true, true, null);
		// Append the selection model
		if (gridTag.isMultiRowSelect()) {
			htmlAssembler.appendContent(CONSTRUCT_CHECK_BOX_SELECTION_);
			htmlAssembler.newLine();
		}
		checkIfAutowidthRequired();
		generateColumnModel();
		if (isStatic) generateStaticDataSet();
		else generateDynamicDataSet();
		generateOnChangeFunction();
		// Append editor plugin declaration if select mode is edit
		if (isEdit) {
			htmlAssembler.appendContent(CELL_EDIT_PLUGIN);
		}
		// Append init call
		generateInitCall();
		htmlAssembler.newLine();
		htmlAssembler.appendContent("Ext.form.ComboBox.prototype.triggerAction = 'all'");
		htmlAssembler.appendContent(";");
		htmlAssembler.closeFunction();
		htmlAssembler.setEventOnLoad(initFn);

		htmlAssembler.closeScriptTag();
		if (selectEditorBuffer != null)
			htmlAssembler.appendContent(selectEditorBuffer.toString());
		htmlAssembler.writeHead(out);
		htmlAssembler.writeHtml(out);
	}

	public static String getStyle(GridTag gridTag)
	{
		StringBuffer style = new StringBuffer(GRID_DIV_STYLE);
		if (gridTag.getHeight() != null)
			style.append("height:").append(gridTag.getHeight()).append("px").append(';');

		String width = gridTag.getWidth();
		if (gridTag.getWidth() != null) {
			width = AjaxUtils.checkValidCSSUnits(gridTag.getWidth());
			if (width == null)
				width = gridTag.getWidth();
			style.append("width:").append(width).append(';');
		}
		return style.toString();
	}
	private String calculateGridWidth(){
		int size = 0;
		for (int i = 0 ; i < columns.size()-1 ; i++){
			GridColumnData column = (GridColumnData)columns.get(i);
			String width = column.getWidth();
			if (column.isDisplay()){
				if (width == null){
					return "0";
				}
				try {
					int widthSize = Integer.parseInt(width);
					size += widthSize;
				}catch (NumberFormatException e){
					size += 100;
				}
			}
		}
		return size + "";
	}

	/**
	 * Generate all the styles for this grid
	 */
	private void generateStyles()
	{
		// Generate a font style and background colour if set (for text column)
		int checkboxCount = 0;
		String selectColor = gridTag.getSelectColor()==null?DEFAULT_SELECT_COLOUR:gridTag.getSelectColor();
		for(int i=0; i < columns.size(); i++)
		{
			GridColumnData column = (GridColumnData)columns.get(i);
			// Check for boolean types
			if (column.getType() != null && column.getType().equalsIgnoreCase("BOOLEAN"))
				checkboxCount ++;
			// For body columns
			styles.append("#").append(gridId).append(" ").append(".")
				.append(COL_CLASS_PREFIX)
					.append(getGridColId(column.getName().toUpperCase())).append('{');
				generateColumnStyle(column);
			styles.append('}').append(" ");
			// For header columns
			styles.append("#").append(gridId).append(" ").append("#")
			.append(getGridColId(column.getName().toUpperCase())).append("-textEl").append('{');
			generateHeaderStyle(column);
			styles.append('}').append(" ");
			// Generate style(s) needed for selection mode
			styles.append("#").
			 append(gridId).append(" ").append(SELECTED_COLOUR_CLASS).append(" ")
				.append(".").append(COL_CLASS_PREFIX)
					.append(getGridColId(column.getName().toUpperCase())).append('{')
						.append("background-color").append(':')
							.append(selectColor).append(" ")
								.append("!important").append(';').append('}').append(" ");
		}
		// Only change the row style if background color is specified
		if (gridTag.getBgColor() != null) {
			addGridStyleProperty(ROW_CLASS, "background-color", gridTag.getBgColor());
		}
		for (int i = 0 ; i < columns.size() ; i++){
			GridColumnData column = (GridColumnData)columns.get(i);
			styles.append("#").append(gridId).append(" ").append(".").append(ROW_CLASS).append(" ")
				.append(".").append(COL_CLASS_PREFIX)
				.append(getGridColId(column.getName().toUpperCase()))
				.append('{')
				.append("background-color")
				.append(':')
				.append(gridTag.getBgColor())
				.append('}')
				.append(" ");
			//Stripe row color
			if(gridTag.getStripeRows()){
				styles.append("#").append(gridId).append(" ").append(".").append(STRIPE_ROW_CLASS).append(" ")
					.append(".").append(COL_CLASS_PREFIX)
					.append(getGridColId(column.getName().toUpperCase()))
					.append('{')
					.append("background-color")
					.append(':')
					.append(gridTag.getStripeRowColor())
					.append('}')
					.append(" ");
			}
		}
	}

	/**
	 * Appends a style rule for the given CSS class, scoped to this grid.
	 */
	private void addGridStyleProperty(String cssClass, String property, String value){
		styles.append(" ");
		styles.append("#").append(gridId).append(" ").append(".").append(cssClass).append('{');
		addStyleProperty(property, value, false);
		styles.append('}').append(" ");
	}
	/**
	 * Generates a style for the given column.
	 */
	private void generateColumnStyle(GridColumnData column)
	{
		// Generate style properties for the column
		// Check for a text colour (attribute on the column or grid).
		String colour = (column.getTextColor()) == null
			? gridTag.getTextColor()
				: column.getTextColor();
		// No colour set for text column
		if (colour == null)
			colour = DEFAULT_TEXT_COLOUR;
		String font = (column.getFont()) == null ? gridTag.getFont() : column.getFont();
		String fontSize = (column.getFontSize()) == null ? gridTag.getFontSize() : column.getFontSize();
		boolean isItalic = gridTag.isItalic() || column.isItalic();
		boolean isBold = gridTag.isBold() || column.isBold();
		generateTextStyle(colour, font, fontSize, isItalic, isBold);
		// If a background colour was set on the column style then set the background colour for the
		// column.
		String backgroundColour = column.getBgColor();
		if (backgroundColour != null) {
			addStyleProperty("background-color", backgroundColour);
		}
		if ((gridTag.getHref() != null) || (column.getHref() != null && (!column.isSelect() || !isEdit)))
			addStyleProperty("text-decoration", "underline");
	}

	private void generateTextStyle(String colour, String font, String fontSize, boolean isItalic, boolean isBold)
	{
		// Generate the style for text within a cell (including the header)
		if (colour != null) {
			addStyleProperty("color", colour);
		}
		if (font != null)
			addStyleProperty("font-family", font, true);
		if (fontSize != null)
			addStyleProperty("font-size", fontSize);
		if (isItalic)
			addStyleProperty("font-style", "italic");
		if (isBold)
			addStyleProperty("font-weight", "bold");
	}

	private void addStyleProperty(String property, String value)
	{
		addStyleProperty(property, value, false);
	}

	private void addStyleProperty(String property, String value, boolean quoteValue)
	{
		addStyleProperty(property, value, quoteValue, false);
	}

	private void addStyleProperty(String property, String value, boolean quoteValue, boolean important)
	{
		styles.append(property).append(':');
		if (quoteValue)
			styles.append("'");
		styles.append(value);
		if (quoteValue)
			styles.append("'");
		if (important)
			styles.append(" ").append("!important");
		styles.append(';');
	}

	/**
	 * Generates the styles for the header of the column
	 */
	private void generateHeaderStyle(GridColumnData column)
	{
		String colour = (column.getHeaderTextColor()) == null
			? gridTag.getColHeaderTextColor()
				: column.getHeaderTextColor();
		// No colour set for text column
		if (colour == null)
			colour = DEFAULT_TEXT_COLOUR;

		String font = (column.getHeaderFont()) == null
			? gridTag.getColHeaderFont()
				: column.getHeaderFont();

		String fontSize = (column.getHeaderFontSize()) == null
			? gridTag.getColHeaderFontSize()
				: column.getHeaderFontSize();

		boolean isItalic = gridTag.isColHeaderItalic() || column.isHeaderItalic();
		boolean isBold = gridTag.isColHeaderBold() || column.isHeaderBold();
		generateTextStyle(colour, font, fontSize, isItalic, isBold);
	}

	/**
	 * Generates the column model.
	 */
    private void generateColumnModel() throws JspException
	{
		QueryTable query = gridTag.getQuery();
		// Set types for columns
		columnTypes = new int[columns.size()];
		// Column model JavaScript
		StringBuffer columnModelsb = new StringBuffer();
		columnModelsb.append(OPEN_COL_MODEL);
		for (int i = 0; i < columns.size(); i++)
		{
			int colType = COL_TYPE_STRING;

			GridColumnData column = (GridColumnData) columns.get(i);
			// Deal with setting the type based on the value in the tag
			if (column.getType() != null)
			{
				if (column.getType().equalsIgnoreCase("string_noCase")) {
					colType = COL_TYPE_STRING;
				}
				else if (column.getType().equalsIgnoreCase("boolean"))
				{
					colType = COL_TYPE_BOOLEAN;
				}
				else if (column.getType().equalsIgnoreCase("numeric"))
				{
					colType = COL_TYPE_NUMBER;
				}
				else if (column.getType().equalsIgnoreCase("date"))
				{
					colType = COL_TYPE_DATE;
				}
				else if(column.getType().equalsIgnoreCase("combobox"))
				{
					colType = COL_TYPE_COMBOBOX;
				}
				else
				{
					// Unknown column type
					throw new InvalidColumnTypeException(column.getType());
				}
			}
			else if (query != null)
			{
				// Use the first row of the query to attempt to deduce column types
				query.beforeFirst();
				query.next();
				Object colValue = query.getObject(column.getName());
				query.beforeFirst();
				// colValue will be null if there is no data in the table
				if (colValue != null)
				{
					if (colValue instanceof String)
						colType = COL_TYPE_STRING;
					else if (colValue instanceof Number)
						colType = COL_TYPE_NUMBER;
					else if (colValue instanceof Boolean)
						colType = COL_TYPE_BOOLEAN;
					else if (colValue instanceof Date)
						colType = COL_TYPE_DATE;
				}
			}
			columnTypes[i] = colType;
			if (i > 0)
			{
				columnModelsb.append(',');
			}
			int colWidth = 0;
			try
			{
				colWidth = Integer.parseInt(column.getWidth());
			}
			catch (NumberFormatException e)
			{
				// colWidth stays 0 when no numeric width is given
			}
			boolean isColumnEditable = isEdit && column.isSelect();
			autoExpandColumn = parseAutoExpandColumn().toUpperCase();

			appendColumnModel(column, colType, true, isColumnEditable, colWidth, columnModelsb);
		}
		columnModelsb.append(CLOSE_COL_MODEL);
		htmlAssembler.appendContent(columnModelsb.toString()).newLine();
	}

	/**
	 * Generate the javaScript column models for the grid header from cfgrid columns.
	 */
	private void appendColumnModel(
			GridColumnData column,
			int colType,
			boolean sort,
			boolean edit,
			int colWidth,
			StringBuffer columnModelsb) throws JspException
	{
		// Build and append the column model part.
		String headerIcon = column.getHeaderIcon();
		String header = column.getHeader() == null ? (headerIcon == null ? column.getName(): "") : column.getHeader();
		if (headerIcon != null)
		{
			header = HEADER_IMG_MARKUP.replace(HEADER_IMG_SOURCE_HOLDER_KEY, headerIcon) + header;
		}
		String ucColName = column.getName().toUpperCase();
		if (colType == COL_TYPE_BOOLEAN)
		{
			checkBoxColumnModelVarName = "_cf_checkBoxColumnModel_" + ucColName;
			htmlAssembler.appendContent("var ").appendContent(checkBoxColumnModelVarName).appendContent(" =");
			htmlAssembler.appendContent(CHECK_BOX_INIT).appendContent(COL_HEADER)
				.appendContent(header, true);
			htmlAssembler.appendContent(',').appendContent(DATA_INDEX).appendContent(ucColName, true);
			htmlAssembler.appendContent(',').appendContent(ID).appendContent(getGridColId(ucColName), true);
			htmlAssembler.appendContent(',').appendContent(NAME).appendContent(ucColName, true);
			htmlAssembler.appendContent(',').appendContent(COL_NAME).appendContent(ucColName, true);
			htmlAssembler.appendContent(',').appendContent(MENU_DISABLED).appendContent(!column.isHeaderMenu());
			htmlAssembler.appendContent(',').appendContent(EDITABLE).appendContent(edit);
			htmlAssembler.appendContent(',').appendContent("convert:ColdFusion.Grid.convertBoolean");
			if (edit)
			{
				htmlAssembler.appendContent(',').appendContent(COL_EDITOR).appendContent(BOOLEAN_EDITOR);
			}
			if (column.isDisplay() == false)
			{
				htmlAssembler.appendContent(',').appendContent(COL_HIDDEN_TRUE);
			}
			if (colWidth > 0)
			{
				// Set the width for this column
				htmlAssembler.appendContent(',').appendContent(COL_WIDTH).appendContent(String.valueOf(colWidth));
			}
			htmlAssembler.appendContent("});");
			htmlAssembler.newLine();
			columnModelsb.append(checkBoxColumnModelVarName);
			pluginsList.add(checkBoxColumnModelVarName);
			return;
		}
		else
		{
			columnModelsb.append('{');
			columnModelsb.append(COL_HEADER);

			HtmlAssembler.singleQuote(header, false, columnModelsb);

			columnModelsb.append(',').append(COL_NAME).append("'"+ucColName +"'");
			columnModelsb.append(',').append(ID).append("'"+getGridColId(ucColName) +"'");
			columnModelsb.append(',').append(NAME).append("'"+ucColName +"'");
			columnModelsb.append(',').append(DATA_INDEX).append("'"+ucColName +"'");
			columnModelsb.append(',').append(MENU_DISABLED).append(!column.isHeaderMenu());
			// Column data alignment
			if(column.getDataAlign() != null)
			{
				columnModelsb.append(',').append("align:").append("'"+column.getDataAlign().trim()+"'");
			}
		}
		if (sort)
		{
			columnModelsb.append(',');
			columnModelsb.append(COL_SORT_TYPE).append(COL_SORT_TYPES[colType]);
			columnModelsb.append(',');
			columnModelsb.append(COL_SORTABLE).append("true");
		}
		if(colType == COL_TYPE_DATE){
			String mask = column.getMask()!=null ? column.getMask():DEFAULT_DATE_FORMAT;
			columnModelsb.append(',').append("format:"+HtmlAssembler.singleQuote(mask));
			columnModelsb.append(',').append("xtype:" + HtmlAssembler.singleQuote("datecolumn"));
			columnModelsb.append(',').append("type:"  + HtmlAssembler.singleQuote("date")) ;
		}
		// The auto-expand column fills the remaining width unless autowidth is on
		if (column.getName().equalsIgnoreCase(autoExpandColumn) && !gridTag.getAutoWidth()){
			columnModelsb.append(',');
			columnModelsb.append("flex:1");
		}
		if (edit && column.isSelect())
		{
			columnModelsb.append(',');
			if (column.getValues() != null)
			{
				String selectId = appendSelectBuffer(column);
				columnModelsb.append(COL_EDITOR).append(EDITOR_OPEN).append(COL_EDITOR_SELECT)
					.append(selectId).append(COL_EDITOR_SELECT_CLOSE);
			}
			else
			{
				switch (colType)
				{
					case COL_TYPE_NUMBER :
						columnModelsb.append(COL_EDITOR).append(NUMBER_FIELD_EDITOR);
						break;
					// Display the checkbox when editing
					case COL_TYPE_BOOLEAN :
						columnModelsb.append("renderer:").append("ColdFusion.Grid.formatBoolean").append(',');
						columnModelsb.append(COL_EDITOR).append(BOOLEAN_EDITOR);
						break;
					case COL_TYPE_DATE :
						String mask = column.getMask()!=null ? column.getMask():DEFAULT_DATE_FORMAT;
						columnModelsb.append(COL_EDITOR).append(DATE_FIELD_EDITOR).append(HtmlAssembler.singleQuote(mask))
							.append("}");
						break;
					case COL_TYPE_COMBOBOX :
						String selectId = appendSelectBuffer(column);
						columnModelsb.append(COL_EDITOR).append(COMBOBOX_EDITOR_BEGIN).append(selectId)
							.append(COMBOBOX_EDITOR_END);
						break;
					case COL_TYPE_STRING :
						columnModelsb.append(COL_EDITOR).append(TEXT_FIELD_EDITOR);
						break;
					default :
						break;
				}
			}

		}

		if (colWidth > 0)
		{
			// Set the width for this column
			columnModelsb.append(',');
			columnModelsb.append(COL_WIDTH).append(String.valueOf(colWidth));
		}

		if (column.isDisplay() == false)
		{
			// Set the hidden flag for this column
			columnModelsb.append(',').append(COL_HIDDEN_TRUE);
		}

		columnModelsb.append('}');

	}

	private void checkIfAutowidthRequired(){

		if(!gridTag.getAutoWidth() && gridTag.getWidth() == null){
			boolean noWidthsGiven = true;
			Iterator iter = gridTag.getColumns().iterator();
			while (iter.hasNext()) {
				GridColumnData gcd = (GridColumnData) iter.next();
			    if(gcd.getWidth() != null){
			    	noWidthsGiven = false;
			    	break;
			    }
			}
			/*
			if we got here then we know autoWidth is not set and that
			the width attr is not set.  If the widths of the columns
			are not given then we set the autoWidth property
			*/
			if(noWidthsGiven)
				gridTag.setAutoWidth(true);
		}
	}

	private String getGridColId(String ucColName)
	{
		return gridTag.getIdAttribute()+"_"+ucColName+"";
	}

	/**
	 * Append the select box for grid
	 */
	private String appendSelectBuffer(GridColumnData column) throws JspException
	{
		if (selectEditorBuffer == null){
			selectEditorBuffer = new StringBuffer();
		}
		String selectIdString = SELECT_EDITOR_PREFIX + (selectId);
		// Wrap the select in an invisible div
		selectEditorBuffer.append("<div style='display:none'>");
		if (column.getValues() != null){
			// Create hidden combo boxes, if the select editor is used.
			String delimiter = column.getValuesDelimiter() == null ? COMMA : column.getValuesDelimiter();
			StringTokenizer values = new StringTokenizer(column.getValues(), delimiter);
			StringTokenizer valuesDisplay = null;
			if (column.getValuesDisplay() != null)
				valuesDisplay = new StringTokenizer(column.getValuesDisplay(), delimiter);
			selectEditorBuffer.append('\n');

			selectEditorBuffer.append(OPEN_SELECT_TAG).append(selectIdString);
			if (values != null){
				selectEditorBuffer.append(END_SELECT_TAG);
				while (values.hasMoreTokens()){
					// Create a list of options
					String value = values.nextToken().trim();
					String display = (valuesDisplay == null) ? value : valuesDisplay.nextToken().trim();
					selectEditorBuffer.append(OPEN_OPTION_TAG).append(encodeHtml(value)).append(INFIX_OPTION_TAG)
						.append(encodeHtml(display)).append(CLOSE_OPTION_TAG);
				}
			}
		} else {
			String bind= "";
			BindProcessor bindProcessor = new BindProcessor();
			bindProcessor.processBind(selectIdString, "true", null, bind, true, htmlAssembler,
					-1, pageContext);
			selectEditorBuffer.append("style='display: none;'>");
		}
		selectEditorBuffer.append(CLOSE_SELECT_TAG);
		selectEditorBuffer.append("</div>");
		selectId++;
		return selectIdString;
	}

	/**
	 * Encodes text for use as HTML element content or a quoted attribute value
	 */
	private static String encodeHtml(String text)
	{
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&' : sb.append("&amp;"); break;
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append("&gt;"); break;
				case '"' : sb.append("&quot;"); break;
				case '\'' : sb.append("&#39;"); break;
				default : sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Generate the parameters for when a grid cell is clicked
	 */
	private void generateCellClickInfo()
	{
		htmlAssembler.appendContent(OPEN_CELL_CLICK_INFO).appendContent(gridTag.isAppendKey())
			.appendContent(',').appendContent(OPEN_CELL_CLICK_COLINFO);
		for (int i = 0; i < columns.size(); i++)
		{
			if (i > 0)
				htmlAssembler.appendContent(',');
			GridColumnData column = (GridColumnData) columns.get(i);
			if (column.isSelect() && isEdit)
			{
				// There is no cell click behaviour for editable columns
				htmlAssembler.appendContent("null");
			}
			else
			{
				String href = column.getHref() == null ? gridTag.getHref() : column.getHref();
				if (href == null)
					htmlAssembler.appendContent("null");
				else
				{
					htmlAssembler.appendContent('{');
					htmlAssembler.appendContent(CELL_CLICK_COLINFO_HREF).appendContent(href, true);
					String target = column.getTarget() == null ? gridTag.getTarget() : column.getTarget();
					if (target != null)
					{
						htmlAssembler.appendContent(',');
						htmlAssembler.appendContent(CELL_CLICK_COLINFO_TARGET).appendContent(target, true);
					}
					String hrefKey = column.getHrefKey() == null ? gridTag.getHrefKey() : column.getHrefKey();
					if (hrefKey != null)
					{
						int hrefKeyCol = -1;
						for (int j = 0; j < columns.size(); j++)
						{
							GridColumnData compareCol = (GridColumnData) columns.get(j);
							if (compareCol.getName().equalsIgnoreCase(hrefKey))
							{
								hrefKeyCol = j;
								break;
							}
						}
						if (hrefKeyCol != -1)
						{
							htmlAssembler.appendContent(',');
							htmlAssembler.appendContent(CELL_CLICK_COLINFO_HREFKEY)
								.appendContent(hrefKeyCol);
						}

					}
					htmlAssembler.appendContent('}');
				}
			}
		}
		htmlAssembler.appendContent(']');
		htmlAssembler.appendContent('}');
	}

	/**
	 * Generate the static data set for a grid
	 * This is done by iterating over the query (QueryTable)
	 * that is set as the query attribute and using the
	 * types of the columns set in the column model to decide
	 * what formatting to give to the data values
	 */
	private void generateStaticDataSet()
	{
		QueryTable query = gridTag.getQuery();
		query.beforeFirst();
		htmlAssembler.appendContent(OPEN_DATA);
		// Iterate through the query output from the static query and build up an
		// array of data that gets stored in the JavaScript handler code
		int rowCount = gridTag.getMaxRows() > 0 ? Math.min(gridTag.getMaxRows(), query.getRowCount()) : query.getRowCount();
		for (int i = 0; i < rowCount; i++)
		{
			query.next();
			Object value;
			if (i > 0)
				htmlAssembler.appendContent(',');
			// Create an entry in the array as an array
			htmlAssembler.appendContent('[');
			for (int j = 0; j < columns.size(); j++)
			{
				GridColumnData column = (GridColumnData) columns.get(j);
				if (j > 0)
				{
					htmlAssembler.appendContent(',');
				}
				value = query.getObject(column.getName());
				// Null values are converted to empty strings
				if (value == null)
				{
					value = "";
				}
				switch (columnTypes[j])
				{
					case COL_TYPE_STRING :
					case COL_TYPE_COMBOBOX :
					{
						htmlAssembler.appendContent(value.toString(), true);
						break;
					}
					case COL_TYPE_BOOLEAN :
					{
						if (value instanceof String)
						{
							String strValue = (String) value;
							if (strValue.equalsIgnoreCase("TRUE") || strValue.equalsIgnoreCase("FALSE")
									|| strValue.trim().equals("1") || strValue.trim().equals("0"))
								htmlAssembler.appendContent(value.toString());
							// Other strings are quoted
							else
								htmlAssembler.appendContent(value.toString(), true);
						}
						else
							htmlAssembler.appendContent(value.toString());
						break;
					}
					case COL_TYPE_NUMBER :
					{
						htmlAssembler.appendContent(value.toString());
						break;
					}
					case COL_TYPE_DATE :
					{
						String dateValue = "";
						if (value instanceof Date)
							dateValue = dateFormatter.format(((Date) value));
						else
						{
							// Its a String
							//2012-01-01 00:00:00.0
							dateValue = value.toString();
							dateValue = dateValue.split(" ")[0];
							String[] valueArray = dateValue.split("-");
							if (valueArray.length >= 3)
							{
								// This assumes that the data is in the form yyyy-mm-dd
								// Make it mm/dd/yyyy
								dateValue = valueArray[1] + '/' + valueArray[2] + '/' + valueArray[0];
							}
						}
						htmlAssembler.appendContent(dateValue, true);
						break;
					}
				}
			}
			htmlAssembler.appendContent(']');
		}
		query.beforeFirst();
		htmlAssembler.appendContent(CLOSE_DATA);
		htmlAssembler.newLine();

		// The grid data model needs to be set with a groupField when grouping is needed
		if(gridTag.getGroupField()!=null && gridTag.getGroupField().length()>0) {

			determineSortFieldForGrouping(gridTag.getGroupField());
			htmlAssembler.appendContent(DATA_MODEL_STRING)
				.appendContent(CONSTRUCT_STATIC_GROUPROW_DATA_MODEL_START)
				.appendContent(gridTag.getGroupField().toUpperCase(), true)
				.appendContent(CONSTRUCT_STATIC_GROUPROW_DATA_MODEL_END);
		} else {

			htmlAssembler.appendContent(DATA_MODEL_STRING).newLine();
			htmlAssembler.appendContent(CONSTRUCT_STATIC_DATA_MODEL);
			htmlAssembler.newLine();
		}
	}

	/**
	 *  Generate the data for dynamic grid.
	 *  The javascript function 'getData' is constructed in this function.
	 */
	private void generateDynamicDataSet() throws JspException
	{
		bindProcessor = new BindProcessor();
		bindProcessor.addBindToParam(GRIDNAME, '\''+gridTag.getIdAttribute()+'\'');
		// Add the bind type parameters to the parameter list for the bind.
		bindProcessor.addBindToParam(DATA_FN_CALLBACK, DATA_FN_CALLBACK);
		bindProcessor.addBindToParam(DATA_FN_SCOPE, DATA_FN_SCOPE);
		bindProcessor.addBindToParam(DATA_FN_ARG, DATA_FN_ARG);
		bindProcessor.addBindToParam(DATA_FN_ERROR_HANDLER, DATA_FN_ERROR_HANDLER);
		bindProcessor.addBindToParam(DATA_PROXY, DATA_PROXY);
		bindProcessor.addBindToParam(DATA_FN_READER, DATA_FN_READER);
		// These parameters must be present in all dynamic grids
		bindProcessor.addReservedWord(DATA_FN_PAGE);
		bindProcessor.addReservedWord(DATA_FN_PAGESIZE);
		bindProcessor.addReservedWord(DATA_FN_SORTCOL);
		bindProcessor.addReservedWord(DATA_FN_SORTDIR);
		bindProcessor.setOutput(false);
		bindProcessor.setBindToFunction(true);
		bindProcessor.setErrorHandler(DATA_FN_ERROR_HANDLER);
		// Process the bind value
		bindProcessor.processBind(LOAD_DATA_FN, "true", null, gridTag.getBind(), false, htmlAssembler,
				-1, pageContext);

		// Only bind types 1, 2 and 3 are allowed
		if ((bindProcessor.getBindType() != 2) && bindProcessor.getBindType() != 1 && bindProcessor.getBindType() != 3) {
			throw new InvalidBindTypeException();
		}
		// Check unmatched reserved words
		List unmatched = bindProcessor.getUnmatchedReservedWords();
		if (unmatched.size() > 0) {
			throw new MissingReservedWordsException("BIND", unmatched);
		}
		// Append imports
		bindProcessor.assembleImports(htmlAssembler);
		// Append the function header
		htmlAssembler.openFunction(GRIDTAG, DATA_FN, true, true, DATA_FN_PARAMS);
		// Generate the direct call function
		bindProcessor.generateDirectCall(htmlAssembler);
		htmlAssembler.closeFunction();

		// onerror function
		String onErrorFn = gridTag.isOnErrorSet() ? gridTag.getOnError() : "null";
		// Generate the 'data model' for the grid
		htmlAssembler.newLine();


		if(gridTag.getGroupField()!=null && gridTag.getGroupField().length()>0) {
			throw new AttributeNotSupportedException("cfgrid", "dynamic grid");
		} else {
			htmlAssembler.appendContent(DATA_MODEL_STRING).newLine();
			// Generate the bind
			String[] data = null;
			try {
				data = bindProcessor.parseBindForGrid("", "",
						gridTag.getBind(), -1, "", pageContext, gridTag, htmlAssembler);
				}
				catch(Exception e)
				{
					throw new InvalidBindExpressionException();
				}
	        String url = data[0];
	        if(data.length > 1 && data[1].length() > 0 && bindProcessor.getBindType() != 1)
	        	htmlAssembler.appendContent("ColdFusion.Grid.GridBindelementsMap['"+gridTag.getId()+"'] = " +data[1]);
	        if (bindProcessor.getBindType() == 1)
	        	htmlAssembler.appendContent(OPEN_CONSTRUCT_DYNAMIC_DATA_MODEL_JS);
	        else
	        	htmlAssembler.appendContent(OPEN_CONSTRUCT_DYNAMIC_DATA_MODEL);
			htmlAssembler.appendContent(url).appendContent(CLOSE_CONSTRUCT_DYNAMIC_DATA_MODEL);
		}
	}

	/**
	 * validate grouping attributes and return sort field (different from groupfield)
	 **/
	private String determineSortFieldForGrouping(String groupField) {
		boolean isGroupFieldValid = false;
		// First check whether the specified group field is valid
		for(int i = 0;i < columns.size(); i++) {
			GridColumnData column = (GridColumnData)columns.get(i);
			if(column.getName().equalsIgnoreCase(groupField)) {
				isGroupFieldValid = true;
				break;
			}
		}
		if(!isGroupFieldValid)
			throw new InvalidGroupFieldException(groupField);
		// Then grab the first attribute that is different from groupfield
		for(int i = 0;i < columns.size(); i++)
		{
			GridColumnData column = (GridColumnData)columns.get(i);
			if(!column.getName().equalsIgnoreCase(groupField))
				return column.getName();
		}
		return groupField;
	}

	/**
	 * Generate the JavaScript function that is called when a grid row is changed in 'edit' mode.
	 * It calls the bind given in the onchange attribute.
	 */
	private void generateOnChangeFunction() throws JspException
	{
		String onChangeBind = gridTag.getOnChange();
		if (!isEdit || (onChangeBind == null))
			return;

		BindProcessor onChangeProcessor = new BindProcessor();
		// These are the valid parameters that will be sent to the onchange bind.
		onChangeProcessor.addReservedWord(CHANGE_FN_ACTION);
		onChangeProcessor.addReservedWord(CHANGE_FN_ROW);
		onChangeProcessor.addReservedWord(CHANGE_FN_CHANGED);
		onChangeProcessor.setOutput(false);
		onChangeProcessor.setErrorHandler(CHANGE_FN_ERROR_HANDLER);

		onChangeProcessor.addBindToParam(CHANGE_FN_GRID, CHANGE_FN_GRID);
		onChangeProcessor.addBindToParam(CHANGE_FN_GRID_PROPERTIES, CHANGE_FN_GRID_PROPERTIES);
		onChangeProcessor.setBindToFunction(true);
		// Changes are sent with a POST request
		onChangeProcessor.setHTTPMethod("'POST'");
		// Process the bind value
		onChangeProcessor.processBind(CHANGE_FN_CALLBACK, null, null, onChangeBind, false, htmlAssembler,
				-1, pageContext);

		if ((onChangeProcessor.getBindType() != 2) && onChangeProcessor.getBindType() != 1 && onChangeProcessor.getBindType() != 3) {
			throw new InvalidBindTypeForOnChangeException();
		}
		// Check unmatched reserved words
		List unmatched = onChangeProcessor.getUnmatchedReservedWords();
		if (unmatched.size() > 0) {
			throw new MissingReservedWordsException("ONCHANGE", unmatched);
		}

		// Generate the direct call function
		htmlAssembler.newLine();
		onChangeFunction = htmlAssembler.openFunction(GRIDTAG, CHANGE_FN, true, true, CHANGE_FN_PARAMS);
		onChangeProcessor.generateDirectCall(htmlAssembler);
		htmlAssembler.closeFunction();
	}

	/*
	 * Removes a trailing percent sign or a known CSS unit from a size
	 */
	private String stripUnitFromSize(String size){
		if(size == null || size.trim().length() == 0)
			return null;
		char lastSizeChar = size.charAt(size.length()-1);
		if(!Character.isDigit(lastSizeChar)){
			if(lastSizeChar == '%')
				return size.substring(0, size.length() -1);
			String sizeUnits = size.substring(size.length() - 2).toLowerCase();
			if(sizeUnits.equals("px") ||
			sizeUnits.equals("em") ||
			sizeUnits.equals("ex") ||
			sizeUnits.equals("in") ||
			sizeUnits.equals("cm") ||
			sizeUnits.equals("mm") ||
			sizeUnits.equals("pt") ||
			sizeUnits.equals("pc"))
				return size.substring(0, size.length()-2);
		}
		return size;
	}

	private String parseAutoExpandColumn(){
		//look for in the column which has autoexpand attr set
		String defaultColumn = "";
		for (int i = 0 ; i < columns.size() ; i++){
			GridColumnData column = (GridColumnData)columns.get(i);
			if (column.isAutoExpand()){
				return column.getName();
			}
		}
		for (int i = 0 ; i < columns.size() ; i++){
			GridColumnData column = (GridColumnData)columns.get(i);
			if (column.isDisplay() && !(column.hasAutoExpandBeenSet())){
				defaultColumn = column.getName();
				break;
			}
		}
		return defaultColumn;
	}

	/**
	 * Call to the ColdFusion.Grid.init function put in the JavaScript function called on page load.
	 * This call will construct the grid.
	 */
	private void generateInitCall()
	{
		// Height and width are passed without units
		String height = gridTag.getHeight();
		if (height != null)
			height = stripUnitFromSize(height);
		String width = gridTag.getWidth();
		if(width != null)
			width = stripUnitFromSize(width);
		else{
			width = calculateGridWidth();
			if("0".equals(width))
				width = "''";
		}
		((GridColumnData)gridTag.getColumns().get(0)).getWidth();
		htmlAssembler.newLine();
		htmlAssembler.appendContent(OPEN_GRID_INIT)
			.appendContent(gridTag.getIdAttribute(), true).appendContent(',')
			.appendContent(gridTag.getName(), true).appendContent(',')
			.appendContent(gridTag.getParentFormTag().getIdAttribute(), true).appendContent(',')
			.appendContent(!isStatic).appendContent(',')
			.appendContent(isEdit).appendContent(',')
			.appendContent(gridTag.getBindOnLoad()).appendContent(',')
			.appendContent(gridTag.getAutoWidth()).appendContent(',')
			.appendContent(autoExpandColumn, true).appendContent(',')
			.appendContent(COL_MODEL).appendContent(',')
			.appendContent(DATA_MODEL).appendContent(',')
			.appendContent(width).appendContent(',')
			.appendContent(height).appendContent(',')
			.appendContent(gridTag.getStripeRows()).appendContent(',')
			.appendContent(styles.toString(), true).appendContent(',')
			.appendContent(gridTag.getPageSize()).appendContent(',')
			.appendContent(gridTag.isSelectOnLoad()).appendContent(',')
			.appendContent(gridTag.isPreservePageOnSort()).appendContent(',');
		if (gridTag.isMultiRowSelect()){
			htmlAssembler.appendContent(SELECTION_MODEL).appendContent(',');
		}else{
			htmlAssembler.appendContent("null").appendContent(',');
		}
		htmlAssembler.appendContent(gridTag.isCollapsible()).appendContent(',')
		.appendContent(gridTag.getGroupField()==null ? "null" : gridTag.getGroupField().toUpperCase(),
		(gridTag.getGroupField()!=null)).appendContent(',');
		htmlAssembler.appendContent(gridTag.getTitle()==null ? "null" : gridTag.getTitle(), gridTag.getTitle()!=null).appendContent(',');
		String insertText = null;
		if (gridTag.isInsert())
			insertText = gridTag.getInsertButton();
		htmlAssembler.appendContent(insertText, insertText != null).appendContent(',');
		String deleteText = null;
		if (gridTag.isDelete())
			deleteText = gridTag.getDeleteButton();
		htmlAssembler.appendContent(deleteText, deleteText != null).appendContent(',');
		generateCellClickInfo();
		htmlAssembler.appendContent(',');
		htmlAssembler.appendContent(onChangeFunction);

		htmlAssembler.appendContent(',');
		String onError = gridTag.isOnErrorSet() ? gridTag.getOnError() : "null";
		htmlAssembler.appendContent(onError).appendContent(',');

		htmlAssembler.appendContent(gridTag.getOnLoad()!=null ? gridTag.getOnLoad() : "null").appendContent(',');
		if(isEdit)
			pluginsList.add(CELL_EDIT_PLUGIN_VAR);
		htmlAssembler.appendContent(pluginsList.size()>0?pluginsList.toString() : "null");
		if(!isStatic) {
			htmlAssembler.appendContent(',');
			htmlAssembler.appendContent(bindProcessor.getEventParams());
		} else {
			htmlAssembler.appendContent(',');
			htmlAssembler.appendContent("undefined");
		}
		htmlAssembler.appendContent(',');
		htmlAssembler.appendContent(hasWindowParent);
		htmlAssembler.appendContent(");");
	}
	public static class PageSizeNotAllowedForStaticGridException extends ApplicationException{};
	public static class GroupFieldNotAllowedForDynamicGridException extends ApplicationException{};
	public static class InsertionNotAllowedForStaticGridException extends ApplicationException{};
	public static class HeightWidthInPercentageNotSupportedException extends ApplicationException{};
	public static class selectModeEditNotAllowedForStaticGridException extends ApplicationException{};
	public static class InvalidGroupFieldException extends ApplicationException{
		public String groupField;
		public InvalidGroupFieldException(String groupField){
			this.groupField = groupField;
		}
	};

	public static class InvalidBindExpressionException extends ApplicationException{}
	/**
	 * Exception raised when an invalid bind result is processed for a grid.
	 */
	public static class InvalidBindTypeException extends ApplicationException
	{
	}
	/**
	 * Exception raised when an invalid column type is encountered.
	 */
	public class InvalidColumnTypeException extends TagValidationException
	{
		public String columnType;

		public InvalidColumnTypeException(String columnType)
		{
			this.columnType = columnType;
		}
	}
	/**
	 * Exception raised when an invalid bind result is processed for a grid changes attribute.
	 */
	public static class InvalidBindTypeForOnChangeException extends ApplicationException
	{
	}

	/**
	 * Exception raised if reserved words are found to be missing in a grid/gridchange bind.
	 * @see BindProcessor#getUnmatchedReservedWords
	 */
	public class MissingReservedWordsException extends ApplicationException
	{
		public String missingWords = "";

		public String attribute;

		public MissingReservedWordsException(String attribute, List words)
		{
			this.attribute = attribute;
			for (int i = 0; i < words.size(); i++)
			{
				if (i > 0)
					missingWords += ",";
				missingWords += words.get(i);
			}
		}
	}
}
