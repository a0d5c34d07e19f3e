package coldfusion.tagext.html.form;

/**
 * A row of a grid without a query: its values as a delimited list.
 */
public class GridRowData {

	String data = "";
	String delimiter = ",";

	public void setData(String data) {
		this.data = data;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
}
