/*
 * Provides a read-only, list-shaped view over the rows of a SQL query, inflating each row into an
 * entity of type T through the mapper's result-source factory. Each search call builds a fresh
 * instance via newInstance() that inherits this instance's filters, ordering, grouping and
 * base-query placeholder values and adds the new ones, so queries are narrowed by chaining. Every
 * read goes through execute(), which assembles the SQL from getBaseSQL() and those settings and
 * returns an open cursor. Results are kept in a soft-referenced list cache and a row-count cache;
 * get() keeps a shared list cursor open, while iterators open their own.
 */
package com.garsavex.database.or;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.garsavex.database.or.annotations.DatabaseResultSource;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * 带有缓存功能的ResultSet接口的封装实现。
 * <B>!ABSTRACT!<B>
 * 该类所提供的实现为接口的只读情况提供了基础。
 * 详细信息请查阅 {@link ResultSet}.
 * 主要需要重新实现的方法：
 * <UL>
 *   <LI>{@link #getBaseSQL()}</LI>
 *   <LI>{@link #newInstance()}</LI>
 * </UL>
 */
public abstract class BaseResultSet<T> implements ResultSet<T>,
        PublicCloneable {

    private static final long serialVersionUID = 2052098908035016254L;
    /**
     * The prefix, glue and suffix wrap each SelectionArguments group in parentheses and join the
     * groups with AND; see getWhereClause.
     */
    protected static String QUERY_CONDITION_PREFIX = " WHERE (";
    protected static String QUERY_CONDITION_GLUE = ") AND (";
    protected static String QUERY_CONDITION_SUFFIX = ")";
    protected static String BASE_SQL_PREFIX = "SELECT * FROM ";
    protected static String BASE_SQL_UPDATE = "UPDATE ";
    protected static String SQL_LIMIT = " LIMIT ";
    protected static String BASE_SQL_POSTFIX = "";
    /**
     * When getBaseSQL() contains this token, execute() substitutes the WHERE clause at its
     * position instead of appending it to the end.
     */
    protected static String WHERE_CLAUSE_PLACEHOLDER = "$WHERE_CLAUSE$";
    /**
     * Filter groups accumulated by successive search calls; each group becomes one parenthesized
     * term ANDed with the others.
     */
    private List<SelectionArguments> mSelectionArguments = null;
    private OrderByFields mOrderByFields = null;
    private GroupByFields mGroupByFields = null;

    protected OrMapper mOrMapper = null;
    private transient SQLiteDatabase mDatabase = null;
    /**
     * Soft cache of the fully inflated list filled by retrieveAll(); the garbage collector may
     * clear it, and a cleared or null reference is treated as a miss.
     */
    protected transient SoftReference<List<T>> cachedResults = null;
    /**
     * Row count cached by count(); -1 means not yet computed.
     */
    protected int cachedCount = -1;
    /**
     * Cursor shared by get() and first() for positional access; it stays open between calls until
     * close().
     */
    private transient Cursor mListCursor = null;
    /**
     * Replacement values for the ^1, ^2 markers in the base SQL, expanded by
     * TextUtils.expandTemplate in execute().
     */
    private List<String> mBaseQueryPlaceHolderValues = null;
    protected Class<T> mClazz;
    /**
     * Filled once by getColumnNames(); clearCache() does not reset it.
     */
    private String[] mColumnNames = null;
    /**
     * Row limit appended as LIMIT to list queries; a negative value means no limit.
     */
    private int mLimit = -1;

    public BaseResultSet(OrMapper mapper, Class<T> clazz)
            throws OrMapperException {
        mClazz = clazz;
        mOrMapper = mapper;
    }

    /**
     * {@inheritDoc}
     */
    public Object clone() throws CloneNotSupportedException {
        try {
            // Two nulls select search(SelectionArguments, OrderByFields), so the clone keeps this
            // instance's filters, ordering, grouping and placeholder values but gets limit -1.
            ResultSet<T> clone = search(null, null);

            // The clone reuses the same cached list object through a new soft reference; if the
            // list was already collected, the clone simply sees a cache miss.
            if (cachedResults != null && clone instanceof BaseResultSet<?>) {
                List<T> cachedList = this.cachedResults.get();
                ((BaseResultSet<T>) clone).cachedResults = new SoftReference<List<T>>(
                        cachedList);
            }

            return clone;
        } catch (OrMapperException e) {
            // Mapping failures surface as the unchecked OrMapperError rather than
            // CloneNotSupportedException.
            throw new OrMapperError("Could not create the clone", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public BaseResultSet<T> search(SelectionArguments args) throws OrMapperException {
        // The shorter overloads fill the omitted order, grouping and limit with null or -1 and
        // funnel into the four-argument search.
        return search(args, null, -1);
    }

    /**
     * {@inheritDoc}
     */
    public BaseResultSet<T> search(SelectionArguments args, int limit) throws OrMapperException {
        return search(args, null, limit);
    }

    /**
     * {@inheritDoc}
     */
    public BaseResultSet<T> search(SelectionArguments args, OrderByFields order) throws OrMapperException {
        return search(args, order, -1);
    }

    /**
     * {@inheritDoc}
     */
    public BaseResultSet<T> search(SelectionArguments args, OrderByFields order, int limit) throws OrMapperException {
        return search(args, order, null, limit);
    }

    /**
     * {@inheritDoc}
     */
    public BaseResultSet<T> search(SelectionArguments arguments,
                                   OrderByFields order, GroupByFields group, int limit)
            throws OrMapperException {
        // The new instance starts with empty caches and no cursors; only query settings are copied
        // below, so its first read always queries the database.
        BaseResultSet<T> newResultSet = newInstance();
        List<SelectionArguments> newSelectionArguments = null;

        // Copies keep additions to the child from altering this instance's lists; the parent's
        // filters always come first.
        if (mSelectionArguments != null) {
            newSelectionArguments = new ArrayList<SelectionArguments>(mSelectionArguments);
        } else {
            newSelectionArguments = new ArrayList<SelectionArguments>();
        }

        OrderByFields newOrderByFields = null;

        if (mOrderByFields != null) {
            newOrderByFields = new OrderByFields().addAll(mOrderByFields);
        } else {
            newOrderByFields = new OrderByFields();
        }

        GroupByFields newGroupByFields = null;

        if (mGroupByFields != null) {
            newGroupByFields = new GroupByFields().addAll(mGroupByFields);
        } else {
            newGroupByFields = new GroupByFields();
        }

        // Null or empty inputs add nothing, so search(null, null) just duplicates the current
        // query.
        if (arguments != null && !arguments.isEmpty()) {
            newSelectionArguments.add(arguments);
        }

        if (order != null && !order.isEmpty()) {
            newOrderByFields.addAll(order);
        }

        if (group != null && !group.isEmpty()) {
            newGroupByFields.addAll(group);
        }

        newResultSet.mBaseQueryPlaceHolderValues = (mBaseQueryPlaceHolderValues != null)
                ? new ArrayList<String>(mBaseQueryPlaceHolderValues) : null;
        // Wrapped unmodifiable; further narrowing goes through another search call, which copies
        // the list again.
        newResultSet.mSelectionArguments = Collections
                .unmodifiableList(newSelectionArguments);
        newResultSet.mOrderByFields = newOrderByFields;
        newResultSet.mGroupByFields = newGroupByFields;
        // The limit is not inherited but replaced by the argument, so -1 drops any earlier limit.
        newResultSet.mLimit = limit;

        return newResultSet;
    }


    /**
     * {@inheritDoc}
     */
    public ResultSet<T> search(T value) throws OrMapperException {
        // Builds a primary-key lookup: the value's class must carry DatabaseResultSource, whose
        // pkColumns names the columns to match.
        Class<T> theClass = (Class<T>) value.getClass();
        DatabaseResultSource info = theClass
                .getAnnotation(DatabaseResultSource.class);
        String[] theColumns = info.pkColumns();
        SelectionArguments theArguments = new SelectionArguments();
        ResultSourceFactory<T> sourceFactory = mOrMapper
                .getResultSourceFactory(theClass);

        // For each key column the factory's reflected getter is invoked on the value and the
        // column is added with the result, e.g. pkColumns {id} with getId() returning 7 adds the
        // pair (id, 7).
        for (int i = 0; i < theColumns.length; i++) {
            ReflectedMember member = sourceFactory.getReflectedMember(
                    theClass, theColumns[i]);
            Method getter = member.getGetter();

            try {
                theArguments.add(theColumns[i], getter.invoke(value));
            } catch (Exception e) {
                // Any reflection failure, including an exception thrown by the getter, aborts the
                // lookup as OrMapperException.
                throw new OrMapperException(
                        "primary key getter could not be invoked", e);
            }
        }

        // Delegates to search(args), so the key condition is ANDed with this instance's existing
        // filters.
        return search(theArguments);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized String[] getColumnNames() {
        if (mColumnNames == null) {
            // LIMIT 0 returns no rows but the cursor still describes the columns, so the names are
            // read cheaply once and kept.
            Cursor cur = execute(0);

            mColumnNames = cur.getColumnNames();

            cur.close();
        }

        return mColumnNames;
    }

    /**
     * 尝试从<code>SoftReference</code>缓存中返回结果; 如果失败，执行SQL查询并通过
     * <code>getResultSourceFactory(mClazz).inflateAll(this, aCursor)</code>获取ResultSet
     * 结果集的内容。
     * <B>! Performance !</B>
     * 如果你只想查看ResultSet记录的几行(也)参阅
     * <UL>
     * <LI>{@link #iterator()}</LI>
     * <LI>{@link #count()}</LI>
     * <LI>{@link #isEmpty()}</LI>
     * <LI>{@link #size()}</LI>
     * </UL>
     */
    public synchronized List<T> retrieveAll() throws OrMapperException {
        List<T> result = null;

        // Cache first; a hit returns the same list object that earlier calls returned.
        if (cachedResults != null) {
            result = cachedResults.get();

            if (result != null) {
                Log.v("garsavex-ORM", "cache hit for resultset!");

                return result;
            }
        }

        // Runs with the configured limit so the list agrees with count() and the iterators.
        Cursor aCursor = execute(mLimit);

        try {
            ResultSourceFactory<T> sourceFactory = mOrMapper
                    .getResultSourceFactory(mClazz);
            // inflate the result
            result = sourceFactory.inflateAll(this, aCursor);
            // close cursor
            aCursor.close();
            // cache result
            cachedResults = new SoftReference<List<T>>(result);
        } catch (Exception e) {
            // The cursor is closed on the failure path as well, so a failed inflation leaves no
            // open cursor behind.
            aCursor.close();
            throw new OrMapperException("inflation failed ", e);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<T> iterator() {
        // A cached list yields a plain list iterator; otherwise a cursor-backed iterator reads
        // rows on demand and does not fill the cache.
        if (cachedResults != null) {
            List<T> tempList = cachedResults.get();

            if (tempList != null) {
                return tempList.iterator();
            }
        }

        return new ResultSetIterator();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized int count() {
        Cursor aCursor = null;

        // Counting runs the full query and reads the cursor's row count; the value is kept until
        // clearCache().
        if (cachedCount < 0) {
            aCursor = execute(mLimit);
            cachedCount = aCursor.getCount();
            aCursor.close();
        }

        return cachedCount;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void close() {
        // Only the shared list cursor is closed here; cursors owned by iterators are closed by
        // those iterators.
        if (mListCursor != null && !mListCursor.isClosed()) {
            mListCursor.close();
            mListCursor = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void clearCache() {
        // Dropping both caches forces the next read to query again; column names stay cached.
        cachedResults = null;
        cachedCount = -1;
        close();
    }

    /**
     * 执行封装的SQL语句并返回查询的游标 (可能带有绑定值)并且该游标将不被关闭。
     * 所有由该类提供(关于cursor游标) 的访问区域必须同步，否则会导致混乱的结果访问。
     */
    private Cursor execute(int limit) {
        StringBuffer query = null;

        // With placeholder values the base SQL goes through TextUtils.expandTemplate, e.g. "SELECT
        // * FROM ^1" with ["person"] becomes "SELECT * FROM person".
        if (mBaseQueryPlaceHolderValues != null
                && mBaseQueryPlaceHolderValues.size() > 0) {
            CharSequence sql = TextUtils.expandTemplate(getBaseSQL(),
                    mBaseQueryPlaceHolderValues.toArray(new CharSequence[mBaseQueryPlaceHolderValues.size()]));

            query = new StringBuffer(sql);
        } else {
            query = new StringBuffer(getBaseSQL());
        }

        // Collects bind values in the order the WHERE clause is built; the array passed to
        // rawQuery must follow that order.
        List<String> bindValues = new ArrayList<String>();

        // A base query containing the $WHERE_CLAUSE$ token gets the clause spliced in at that
        // spot; otherwise it is appended through appendWhereClause, which subclasses may override.
        if (query.toString().contains(WHERE_CLAUSE_PLACEHOLDER)) {
            String sql = query
                    .toString()
                    .replace(WHERE_CLAUSE_PLACEHOLDER, getWhereClause(bindValues));

            query = new StringBuffer(sql);
        } else {
            appendWhereClause(query, bindValues);
        }

        // GROUP BY is appended before ORDER BY, matching the clause order SQL requires.
        if (mGroupByFields != null && !mGroupByFields.isEmpty()) {
            query.append(mGroupByFields.toString());
        }

        if (mOrderByFields != null && !mOrderByFields.isEmpty()) {
            query.append(mOrderByFields.toString());
        }

        SQLiteDatabase sqlite;
        String[] bindValuesAsArray = bindValues
                .toArray(new String[bindValues.size()]);

        // The trace is logged before LIMIT is added, so it shows the query without the limit.
        if (mOrMapper.isSQLTraceEnabled()) {
            StringBuffer msg = new StringBuffer();

            msg.append("/").append(mClazz.getName()).append(": >").append(query)
                    .append('<').append(" with ").append(bindValues);
            Log.d("garsavex-ORM", msg.toString());
        }

        // execute(0) from getColumnNames yields LIMIT 0; a negative limit adds nothing.
        if (limit >= 0) {
            query.append(SQL_LIMIT).append(limit);
        }

        sqlite = getDatabase();

        // The returned cursor is open and belongs to the caller, which must close it.
        return sqlite.rawQuery(query.toString(), bindValuesAsArray);
    }

    /**
     * 构造(部份)WHERE子语句. 在 {@link #appendWhereClause(StringBuffer, List)} - 可能
     * 被子类重写 - 作为条件嵌入到 "SELECT-FROM"语句中。
     *
     * @param bindValues 绑定到添加的参数的值将被添加到该集合中。
     */
    protected String getWhereClause(List<String> bindValues) {
        StringBuffer whereStatement = new StringBuffer();

        // Null or empty filters yield an empty string, so no WHERE is emitted; two groups a and b
        // yield " WHERE (a) AND (b)".
        if ((mSelectionArguments != null) && !mSelectionArguments.isEmpty()) {
            whereStatement.append(QUERY_CONDITION_PREFIX);

            Iterator<SelectionArguments> iterator = mSelectionArguments
                    .iterator();

            while (iterator.hasNext()) {
                SelectionArguments arguments = iterator.next();

                // Each group renders its own text and appends its bind values, so the values land
                // in clause order.
                whereStatement.append(arguments.toString(bindValues));

                if (iterator.hasNext()) {
                    whereStatement.append(QUERY_CONDITION_GLUE);
                }
            }

            whereStatement.append(QUERY_CONDITION_SUFFIX);
        }

        return whereStatement.toString();
    }

    /**
     * 将WHERE条件语句添加到StringBuffer上，选择ResultSet. 默认实现代表
     * {@link #getWhereClause(List)}所提供的功能。
     *
     * @param query 目标StringBuffer
     * @param bindValues 包含绑定的SQL参数
     */
    protected void appendWhereClause(StringBuffer query, List<String> bindValues) {
        query.append(getWhereClause(bindValues));
    }

    // 懒加载数据库实例，未同步
    protected SQLiteDatabase getDatabase() {
        // The field is transient, so after deserialization the database is fetched again from the
        // mapper.
        if (mDatabase == null) {
            mDatabase = mOrMapper.getDatabase();
        }

        return mDatabase;
    }

    /**
     * 该方法将确保任何封装的游标将会被关闭。{@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {
        // 在每种情况下关闭列表游标
        close();
        super.finalize();
    }

    /**
     * {@inheritDoc}
     */
    public T first() throws OrMapperException {
        // Reads row 0 through the shared list cursor, so an empty result or a failed inflation
        // gives null; the cursor is closed afterwards since only one row is wanted.
        T ret = get(0);

        // 关闭当前的(列表)cursor
        close();

        return ret;
    }

    public OrMapper getOrMapper() {
        return mOrMapper;
    }

    /**
     * 返回占位符查询的替换字符串
     * query.
     */
    public List<String> getBaseQueryPlaceHolderValues() {
        // Returns the live list, not a copy; changes to it affect this instance's next query.
        return mBaseQueryPlaceHolderValues;
    }

    /**
     * 设置基本SQL语句中占位符的值
     */
    public void setBaseQueryPlaceHolderValues(List<String> baseQueryBindValues) {
        // Stored as given; cached results are not reset, so call clearCache() if rows were already
        // read.
        mBaseQueryPlaceHolderValues = baseQueryBindValues;
    }

    /**
     * 设置基本SQL语句的WHERE子语句的SelectionArguments。
     *
     * @param selectionArguments
     */
    public void setSelectionArguments(List<SelectionArguments> selectionArguments) {
        // As with the placeholder values, caches are left untouched; search() instead builds a new
        // instance with an unmodifiable copy.
        mSelectionArguments = selectionArguments;
    }

    /**
     * 返回基本SQL语句的WHERE子语句。
     * 
     * @see #setSelectionArguments(List)
     */
    public List<SelectionArguments> getSelectionArguments() {
        return mSelectionArguments;
    }

    /**
     * Replaces the ordering outright, unlike search, which appends to a copy; caches are left
     * untouched.
     */
    public void setOrderByFields(OrderByFields orderByFields) {
        this.mOrderByFields = orderByFields;
    }

    public void setGroupByFields(GroupByFields groupByFields) {
        mGroupByFields = groupByFields;
    }

    /**
     * 返回该类的定义
     */
    public Class<T> getClazz() {
        return mClazz;
    }

    /**
     * 检索的SQL通常在使用<code>this</code>下检索的
     */
    protected abstract String getBaseSQL();

    /**
     * 创建父级RS的新实例; 用来在每个 "search"上创建一个新类的实例
     */
    protected abstract BaseResultSet<T> newInstance() throws OrMapperException;

    /**
     * 该迭代器使用游标移到实体，所有缓存信息被忽略，还有一些在ResultSet.iterator()的说明，一旦
     * 游标被访问，它保持开启，直到这个迭代器执行下一步。
     * 注意<B>该迭代器是只向前的</B> - 试着在到达ResultSet
     * 中的最后一项时获取下一项, 会导致<code>NoSuchElementException（没有接着的元素异常）</code>
     */
    private class ResultSetIterator implements Iterator<T> {

        // 该迭代器拥有自己的cursor, 与列表访问使用的cursor分开
        protected Cursor mCursor = null;
        /**
         * Set once the last row has been returned and the cursor closed, so hasNext() stops
         * re-running the query.
         */
        protected boolean mEnded = false;

        /**
         * 该方法将保证该cursor一直是可用的。
         */

        public synchronized boolean hasNext() {
            // A null or closed cursor before the end is reopened by running the query again, which
            // starts before the first row.
            if (!mEnded) {
                if ((mCursor == null) || mCursor.isClosed()) {
                    mCursor = execute(mLimit);
                }

                // Rows remain only while the cursor is open and not on or past its last row; a
                // fresh cursor sits before the first row.
                return (mCursor != null)
                        && !((mCursor.isClosed()) || mCursor.isLast() || mCursor
                        .isAfterLast());
            } else {
                return false;
            }
        }

        /**
         * @throws NoSuchElementException 若NSEE到达ResultSet的最后一项
         */
        public synchronized T next() {
            // next() may be called without hasNext(), so the cursor is opened lazily here too.
            if (mCursor == null) {
                mCursor = execute(mLimit);
            }

            try {
                // moveToNext fails past the end, which falls through to the "reached end"
                // exception.
                if (mCursor.moveToNext()) {
                    T result = mOrMapper.getResultSourceFactory(mClazz)
                            .inflateRow(BaseResultSet.this, mCursor);

                    // 当cursor在最后一行时关闭游标
                    if (mCursor.isLast() || mCursor.isAfterLast()) {
                        // Closing right after the last row frees the cursor without waiting for
                        // finalization.
                        mCursor.close();
                        mEnded = true;
                    }

                    return result;
                }
            } catch (Exception e) {
                Log.e("garsavex-ORM", "object retrival failed", e);
                // Inflation errors are logged and rethrown as NoSuchElementException carrying the
                // original message.
                throw new NoSuchElementException(e.getMessage());
            }

            throw new NoSuchElementException("reached end");
        }

        /**
         * ResultSet不提供移除项的方法 {@inheritDoc}
         * 当前的实现扔出UnsupportedOperationException.
         */

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * 该方法将保证封装游标将会被关闭。 {@inheritDoc}
         */

        protected void finalize() throws Throwable {
            // Releases the iterator's own cursor if it was never read to the end.
            if ((mCursor != null) && !mCursor.isClosed()) {
                mCursor.close();
            }
        }
    }

    /**
     * Extends the forward iterator with positional access on the same private cursor.
     */
    private class ResultSetListIterator extends ResultSetIterator implements
            ListIterator<T> {

        public ResultSetListIterator() {
        }

        public ResultSetListIterator(int nextIndex) {
            // hasNext() opens the cursor; if it reports no further rows, the cursor is closed and
            // the query run again so positioning starts fresh.
            if (!hasNext()) {
                mCursor.close();
                mCursor = execute(mLimit);
            }

            // Moves to the row before nextIndex so the following next() returns row nextIndex,
            // e.g. 3 positions the cursor at 2; for 0 the move to -1 reports failure but is
            // accepted.
            if (!mCursor.moveToPosition(nextIndex - 1) && nextIndex != 0) {
                throw new IndexOutOfBoundsException(
                        "could not set requested position(" + nextIndex
                                + ") in list!");
            }
        }

        /**
         * 提供该方法只是方便使用，向当前位置加入一个结果，调用 {@inheritDoc}
         * {@link BaseResultSet#add(Object)}
         */
        public void add(T object) {
            // Always ends in UnsupportedOperationException, since the outer add rejects every
            // addition.
            BaseResultSet.this.add(object);
        }

        public boolean hasPrevious() {
            // True once the open cursor has moved beyond the first row; after next() closes the
            // cursor at the end it is false.
            return (mCursor != null) && !mCursor.isClosed()
                    && !mCursor.isFirst() && !mCursor.isBeforeFirst();
        }

        public int nextIndex() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            // The cursor position is the last returned row, so the next index is one past it.
            return mCursor.getPosition() + 1;
        }

        /**
         * {@inheritDoc}
         */
        public T previous() {
            if (hasPrevious()) {
                // Moving back clears mEnded so forward iteration can resume; a failed inflation is
                // only logged and ends in the NoSuchElementException below.
                if (mCursor.moveToPrevious()) {
                    mEnded = false;

                    try {
                        return mOrMapper.getResultSourceFactory(mClazz)
                                .inflateRow(BaseResultSet.this, mCursor);
                    } catch (Exception e) {
                        Log.e("garsavex-ORM",
                                "BaseResultSet.previous() fetching failed:", e);
                    }
                }
            }

            throw new NoSuchElementException();
        }

        public int previousIndex() {
            // Two below... the row before the cursor position, or -1 when no earlier row exists.
            return hasPrevious() ? mCursor.getPosition() - 1 : -1;
        }

        /**
         * @throws UnsupportedOperationException 考虑到我们无缓存和我们的迭代是不定的，这不能正确地实施。
         */
        public void set(T object) {
            throw new UnsupportedOperationException(
                    "A BaseResultSet allows not to set anything!");
        }
    }

    // Inherited Collection methods
    public void add(int location, T object) {
        // Every mutator throws: the set mirrors a query and is read-only.
        throw new UnsupportedOperationException(
                "A BaseResultSet allows not to add anything!");
    }

    public boolean add(T object) {
        throw new UnsupportedOperationException(
                "A BaseResultSet allows not to add anything!");
    }

    public boolean addAll(int location,
                          Collection<? extends T> collection) {
        throw new UnsupportedOperationException(
                "A BaseResultSet allows not to add anything!");
    }

    public boolean addAll(Collection<? extends T> collection) {
        throw new UnsupportedOperationException(
                "A BaseResultSet allows not to add anything!");
    }

    public void clear() {
        throw new UnsupportedOperationException(
                "A BaseResultSet allows not be cleared!");
    }

    public boolean contains(Object object) {
        // Membership and index lookups load the whole result through retrieveAll() and search that
        // list; on failure they log and return false or -1.
        try {
            List<T> set = retrieveAll();

            return set.contains(object);
        } catch (OrMapperException e) {
            Log.e("garsavex-ORM",
                    "BaseResultSet.contains() fetching list failed:", e);
        }

        return false;
    }

    public boolean containsAll(Collection<?> collection) {
        try {
            List<T> set = retrieveAll();

            return set.containsAll(collection);
        } catch (OrMapperException e) {
            Log.e("garsavex-ORM",
                    "BaseResultSet.containsAll() fetching list failed:", e);
        }

        return false;
    }

    /**
     * Random access through the shared list cursor, which stays open between calls so repeated
     * get() does not re-run the query; an out-of-range position or failed inflation returns null.
     */
    public synchronized T get(int location) {
        T ret = null;

        if ((mListCursor == null) || mListCursor.isClosed()) {
            mListCursor = execute(mLimit);
        }

        if (mListCursor.moveToPosition(location)) {
            try {
                ret = mOrMapper.getResultSourceFactory(mClazz).inflateRow(
                        BaseResultSet.this, mListCursor);
            } catch (Exception e) {
                Log.e("garsavex-ORM", "BaseResultSet.get() fetching failed:", e);
            }
        }

        return ret;
    }

    public int indexOf(Object object) {
        List<T> set;

        try {
            set = retrieveAll();

            return set.indexOf(object);
        } catch (OrMapperException e) {
            Log.e("garsavex-ORM", "BaseResultSet.indexOf() fetching list failed:", e);
        }

        return -1;
    }

    public boolean isEmpty() {
        // Emptiness and size come from count(), which queries once and then uses the cached value.
        return count() == 0;
    }

    public int lastIndexOf(Object object) {
        List<T> set;

        try {
            set = retrieveAll();

            return set.lastIndexOf(object);
        } catch (OrMapperException e) {
            Log.e("garsavex-ORM", "BaseResultSet.lastIndexOf() fetching list failed:", e);
        }

        return -1;
    }

    public ListIterator<T> listIterator() {
        // Each list iterator has its own cursor, separate from the one get() uses.
        return new ResultSetListIterator();
    }

    public ListIterator<T> listIterator(int location) {
        return new ResultSetListIterator(location);
    }

    public T remove(int location) {
        throw new UnsupportedOperationException(
                "A BaseResultSet allows not to remove anything!");
    }

    public boolean remove(Object object) {
        throw new UnsupportedOperationException(
                "A BaseResultSet allows not to remove anything!");
    }

    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException(
                "A BaseResultSet allows not to remove anything!");
    }

    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException(
                "A BaseResultSet allows not to remove anything!");
    }

    /** 
     * @throws UnsupportedOperationException 由于要考虑到无缓存，该操作并未被实现。 
     */
    public T set(int location, T object) {
        throw new UnsupportedOperationException(
                "A BaseResultSet allows not to set anything!");
    }

    public int size() {
        return count();
    }

    public List<T> subList(int start, int end) {
        // Built by repeated get() calls, so the list is a detached copy; indexes beyond the result
        // become null, and end < start makes the ArrayList constructor throw
        // IllegalArgumentException.
        List<T> subList = new ArrayList<T>(end - start);

        for (int i = start; i < end; i++) {
            subList.add(get(i));
        }

        return subList;
    }

    public Object[] toArray() {
        Object[] array = null;

        try {
            // Returns null instead of an array when fetching fails.
            array = retrieveAll().toArray();
        } catch (OrMapperException e) {
            Log.e("garsavex-ORM", "BaseResultSet.toArray() fetching list failed:", e);
        }

        return array;
    }

    public <E> E[] toArray(E[] array) {
        Object[] listAsArray = null;

        try {
            // Follows List.toArray(E[]): the given array is filled if large enough, otherwise a
            // new one of its type is made; null comes back on failure.
            listAsArray = retrieveAll().toArray(array);
        } catch (OrMapperException e) {
            Log.e("garsavex-ORM", "BaseResultSet.toArray( array ) fetching list failed:", e);
        }

        return (E[]) listAsArray;
    }
}
