package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;

import coldfusion.sql.QueryTable;

/**
 * The page's query functions.
 */
public class QueryFunction {

	/** QueryNew: an empty query with the comma-delimited columns. */
	public static QueryTable QueryNew(String columnList) {
		ArrayList<String> names = new ArrayList<String>();
		for (Object name : CFPage.ListToArray(columnList))
			names.add(name.toString().trim());
		return new QueryTable(names);
	}

	/** QueryAddRow: adds an empty row; returns the row count. */
	public static int QueryAddRow(QueryTable query) {
		return query.addRow();
	}

	/** QueryAddColumn: a new column filled from the values, one a row; returns its 1-based index. */
	public static int QueryAddColumn(QueryTable query, String column, String sqlType, List values) {
		query.addColumn(column, values);
		return query.findColumn(column);
	}

	/** QuerySetCell: sets the column's value in the last row. */
	public static boolean QuerySetCell(QueryTable query, String column, Object value) {
		query.setCell(column, value);
		return true;
	}
}
