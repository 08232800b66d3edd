package com.garsavex.database.or;

/**
 * 该接口允许构造通常"western-casing"的数据库字段样式的自定义实现，
 * 映射到'Java'模型实体。
 * 例如
 * <CODE>
 * 				 Model field &lt;=&gt; Table Column fieldId &lt;=&gt; field_id
 * </CODE>
 */
public interface FieldStringifyer
{

	/**
	 * 构造一个列名称。
	 * @param className 类名称。
	 * @param fieldName 字段名称，即模型中"CamelCasing"中的名称。
	 * @return 数据库列的名称，例如， "camel_casing"
	 */
	String toString( String className, Object fieldName );
}
