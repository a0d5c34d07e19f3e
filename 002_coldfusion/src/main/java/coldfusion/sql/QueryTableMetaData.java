/*
 * Reads a query's column list straight from its package-visible field, so counts and names match
 * the query when called.
 */
package coldfusion.sql;

import java.sql.SQLException;

/**
 * The columns of a query.
 */
public class QueryTableMetaData {

	private final QueryTable query;

	QueryTableMetaData(QueryTable query) {
		this.query = query;
	}

	public int getColumnCount() throws SQLException {
		return query.columns.size();
	}

	/** The 1-based column's name. */
	public String getColumnName(int column) throws SQLException {
		// Columns are 1-based: a query of three columns accepts 1 to 3.
		if (column < 1 || column > query.columns.size())
			throw new SQLException("No column " + column);
		return query.columns.get(column - 1);
	}
}
