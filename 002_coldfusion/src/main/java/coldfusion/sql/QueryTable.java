package coldfusion.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A query result: named columns, rows of values and a cursor over the rows.
 */
public class QueryTable {

	final List<String> columns = new ArrayList<String>();
	final List<List<Object>> rows = new ArrayList<List<Object>>();
	private int cursor = -1;

	public QueryTable(List<String> columnNames) {
		columns.addAll(columnNames);
	}

	/**
	 * A copy of the query's first rows.
	 */
	public QueryTable(QueryTable query, int maxRows) throws IllegalAccessException, SQLException {
		this(query.columns);
		for (int i = 0; i < maxRows && i < query.rows.size(); i++)
			rows.add(new ArrayList<Object>(query.rows.get(i)));
	}

	public int getRowCount() {
		return rows.size();
	}

	public String[] getColumnList() {
		return columns.toArray(new String[0]);
	}

	public QueryTableMetaData getMetaData() {
		return new QueryTableMetaData(this);
	}

	/**
	 * Adds a column with one value a row, in order; rows past the values get null.
	 */
	public void addColumn(String name, List values) {
		columns.add(name);
		for (int i = 0; i < rows.size(); i++)
			rows.get(i).add(i < values.size() ? values.get(i) : null);
	}

	/**
	 * @return the column's 1-based index, found without regard to case; 0 where there is no such column
	 */
	public int findColumn(String name) {
		for (int i = 0; i < columns.size(); i++)
			if (columns.get(i).equalsIgnoreCase(name))
				return i + 1;
		return 0;
	}

	public int addRow() {
		rows.add(new ArrayList<Object>(java.util.Collections.nCopies(columns.size(), null)));
		return rows.size();
	}

	/**
	 * Sets the column's value in the last row.
	 */
	public void setCell(String column, Object value) {
		int index = findColumn(column);
		if (index == 0)
			throw new IllegalArgumentException("The query has no column " + column);
		rows.get(rows.size() - 1).set(index - 1, value);
	}

	public void beforeFirst() {
		cursor = -1;
	}

	public boolean next() {
		if (cursor + 1 >= rows.size())
			return false;
		cursor++;
		return true;
	}

	/**
	 * The value of the column in the current row; null where there is no such column, no current row,
	 * or the cell is empty.
	 */
	public Object getObject(String column) {
		int index = findColumn(column);
		return index == 0 || cursor < 0 || cursor >= rows.size() ? null : rows.get(cursor).get(index - 1);
	}
}
