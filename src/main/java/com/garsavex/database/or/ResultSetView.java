/*
 * Backs a result set with hand-written SQL taken from the class's DatabaseView annotation instead
 * of a table, so it can be queried through BaseResultSet but never written to. The constructor
 * builds the base SQL once, and getBaseSQL hands it to the inherited query code. newInstance makes
 * a fresh view for the same mapper and class, which repeats the annotation check. update, insert
 * and delete always throw OrMapperException.
 */
package com.garsavex.database.or;

import android.content.ContentValues;

import com.garsavex.database.or.annotations.DatabaseView;

public class ResultSetView<T> extends BaseResultSet<T> {

	private static final long serialVersionUID = -7657813781946454925L;
	private String mBaseSQL;
	
	public ResultSetView(OrMapper mapper, Class<T> clazz) throws OrMapperException {
		super(mapper, clazz);
		DatabaseView annotation = clazz.getAnnotation(DatabaseView.class);
		if (annotation == null) {
			throw new OrMapperException(clazz.getName()
					+ "requires DatabaseView annotation!" + clazz.getName());
		}
		// With nowrap the body, such as a UNION query, is used exactly as written; otherwise it is
		// put in parentheses between the inherited prefix and postfix.
		if (annotation.nowrap()){
			mBaseSQL = annotation.value();
		}else{
			mBaseSQL = new StringBuffer().append(BASE_SQL_PREFIX).append('(').append(annotation.value()).append(')').append(BASE_SQL_POSTFIX).toString();
		}
	}

	@Override
	protected BaseResultSet<T> newInstance() throws OrMapperException{
		return new ResultSetView<T>(mOrMapper,getClazz());
	}

	@Override
	public void checkAnnotations() throws OrMapperException {
		Class<T> clazz = getClazz();
		DatabaseView view = clazz.getAnnotation(DatabaseView.class);
		if (view == null) {
			throw new OrMapperException(clazz.getName()
					+ "requires DatabaseView annotation!" + clazz.getName());
		}
	}
	
	@Override
	protected String getBaseSQL() {
		return mBaseSQL;
	}

	public void update(ContentValues valuesToUpdate) throws OrMapperException {
		throw new OrMapperException("Views cannot be updated!");
	}

	public void insert(ContentValues valuesToInsert) throws OrMapperException {
		throw new OrMapperException("Views cannot be inserted!");
	}

	public void delete() throws OrMapperException {
		throw new OrMapperException("Views cannot have a row deleted!");
	}
	

}
