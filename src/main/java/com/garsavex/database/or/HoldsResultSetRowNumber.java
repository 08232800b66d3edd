package com.garsavex.database.or;

/**
 * 该接口的实现者将（最终）接收ResultSet的行号。
 */
public interface HoldsResultSetRowNumber
{
	/**
	 * 设置实体在ResultSet中的行号。
	 */
	void setResultSetRowNumber( int rowNumber );
}
