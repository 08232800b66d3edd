package com.garsavex.database.or;

/** How the conditions of one SelectionArguments are joined.
 */
public enum Disjunction
{
	AND(" AND "),
	OR(" OR ");

	// State members
	private String sql = null;

	Disjunction(String staticSql)
	{
		this.sql = staticSql;
	}

	/** The glue put between two conditions.
	 */
	public String getSql()
	{
		return sql;
	}
}
