package com.garsavex.database.or;

import android.database.Cursor;
import android.util.Log;

import com.garsavex.database.or.annotations.Relationship;
import com.garsavex.helpers.StringUtils;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A class for JavaBean compliant classes that handles the reflection and inflation of the
 * model classes with the data from a query. This class must be subclassed for concrete
 * ResultSet types returned from the ORM.
 *
 * @param <T> The type of model class this factory is building
 */
public abstract class AbstractResultSourceFactory<T> implements ResultSourceFactory<T> {

    /**
     * Cache for reflected members of a model class.
     */
    private HashMap<String, SoftReference<ReflectedMember[]>> cachedMemberReflections =
            new HashMap<String, SoftReference<ReflectedMember[]>>();

    /**
     * Cache for reflected relationships of a model class.
     */
    private HashMap<String, SoftReference<ReflectedRelationship[]>> cachedRelationships =
            new HashMap<String, SoftReference<ReflectedRelationship[]>>();

    /**
     * Inflates all rows from a Cursor into model objects based on the members of the clazz
     * provided by a ResultSet.
     *
     * @param source The ResultSet from which this method was called.
     * @param cursor A readable cursor through the resulting records from the query for the source
     * @return An inflated ArrayList of the objects returned from the query for the source
     * @throws NoSuchMethodException    Thrown if the model class does not provide a no-arg
     *                                  constructor
     * @throws IllegalArgumentException Thrown if there is a reflection error
     * @throws InstantiationException   Thrown if the model class cannot be instantiated
     * @throws IllegalAccessException   Thrown if the getters and setters on the model class are
     *                                  inaccessible
     * @throws InvocationTargetException Thrown if the constructor or a setter throws
     * @throws OrMapperException         Thrown if there are errors existing on the model classes
     */
    @Override
    public List<T> inflateAll(ResultSet<T> source, Cursor cursor) throws NoSuchMethodException,
            IllegalArgumentException, InstantiationException, IllegalAccessException,
            InvocationTargetException, OrMapperException {
        List<T> result = new ArrayList<T>();
        Class<T> clazz = source.getClazz();
        // Resolved once and reused for every row; with no public no-arg constructor this fails
        // before any row is read.
        Constructor<T> constructor = clazz.getConstructor();
        // Members and relationships are reflected once, before the loop, so each row only costs
        // value reads and setter calls.
        ReflectedMember[] refMembers = getReflectedMembers(clazz, source
                .getColumnNames());
        ReflectedRelationship[] refRelationships = getReflectedRelationships(clazz);
        // moveToNext starts from the cursor's current position, so rows already passed are
        // skipped; an empty cursor yields an empty list, never null.
        while (cursor.moveToNext()) {
            T model = inflate(source, refMembers, refRelationships, constructor, cursor);
            result.add(model);
        }
        return result;
    }

    /**
     * Inflates a single row from the current position of the cursor into a model object.
     *
     * @param source The ResultSet from which this method was called.
     * @param cursor A Cursor through the resulting records from the query for the source
     * @return A new instance of the model object inflated from the data on the current cursor
     *         position
     * @throws NoSuchMethodException    Thrown if the model class does not provide a no-arg
     *                                  constructor
     * @throws IllegalArgumentException Thrown if there is a reflection error
     * @throws InstantiationException   Thrown if the model class cannot be instantiated
     * @throws IllegalAccessException   Thrown if the getters and setters on the model class are
     *                                  inaccessible
     * @throws InvocationTargetException Thrown if the constructor or a setter throws
     * @throws OrMapperException         Thrown if there are errors existing on the model classes
     */
    @Override
    public T inflateRow(ResultSet<T> source, Cursor cursor) throws NoSuchMethodException,
            IllegalArgumentException, InstantiationException, IllegalAccessException,
            InvocationTargetException, OrMapperException {
        // Reads only the row at the cursor's current position and never moves the cursor.
        Class<T> clazz = source.getClazz();
        ReflectedMember[] rMembers = this.getReflectedMembers(clazz, source.getColumnNames());
        ReflectedRelationship[] refRelationships = getReflectedRelationships(clazz);
        Constructor<T> constructor = clazz.getConstructor();
        T model = inflate(source, rMembers, refRelationships, constructor, cursor);
        return model;
    }

    /**
     * Gathers the setter and getter methods of a model(JavaBean) member.
     *
     * @param clazz      The model class
     * @param memberName The member name
     * @return A wrapped metadata of the provided member and its accessors, or null if the
     *         getter or setter is missing
     */
    protected ReflectedMember reflectFor(Class<T> clazz, String memberName) {
        ReflectedMember member;
        Method getMethod;
        Method setMethod;
        try {
            // Column names are used as member names as they stand.
            getMethod = clazz.getMethod(getterNameForMember(memberName));
            // The setter must take exactly the getter's return type. A missing getter, or a setter
            // with another parameter type, yields null instead of an exception.
            setMethod = clazz.getMethod(setterNameForMember(memberName), new Class[]{getMethod
                    .getReturnType()});

            member = new ReflectedMember();
            member.setName(memberName);
            member.setType(getMethod.getReturnType());
            member.setSetter(setMethod);
            member.setGetter(getMethod);
        } catch (NoSuchMethodException e) {
            member = null;
        }
        return member;
    }

    /**
     * Inflates the model object and provides all database data access to the model object's
     * setter methods.
     *
     * @param source Issuing ResultSet
     * @param refMembers Reflected members of the model
     * @param refRelationships Reflected relationships of the model
     * @param constructor No args constructor
     * @param cursor Cursor with data from the database
     * @return Inflated model
     */
    private T inflate(ResultSet<T> source, ReflectedMember[] refMembers,
                      ReflectedRelationship[] refRelationships, Constructor<T> constructor,
                              Cursor cursor)
            throws IllegalArgumentException, InstantiationException, IllegalAccessException,
            InvocationTargetException, OrMapperException {
        // A new instance for every row; the values map below holds only this row's data.
        T model = constructor.newInstance();
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < refMembers.length; i++) {
            ReflectedMember rMember = refMembers[i];
            Object value = this.readColumnValueForType(cursor, rMember.getType(),
                    cursor.getColumnIndex(rMember.getName()));
            // A null value leaves the model's default in place and is kept out of the values map,
            // so relationships never see it.
            if (value != null) {
                // Keyed by column name; this map is the row data the relationship proxies receive.
                values.put(rMember.getName(), value);
                rMember.getSetter().invoke(model, value);
            }
        }
        // Must run after the column loop so that the values map is complete when it is passed on.
        inflateRelationships(source, model, refRelationships, values);

        // The position is zero-based and refers to the row that was just inflated.
        if (model instanceof HoldsResultSetRowNumber) {
            ((HoldsResultSetRowNumber) model).setResultSetRowNumber(cursor.getPosition());
        }

        return model;
    }

    private void inflateRelationships(ResultSet<T> source, T model,
                                      ReflectedRelationship[] refRelationships,
                                      HashMap<String, Object> values)
            throws IllegalArgumentException, InstantiationException, IllegalAccessException,
            InvocationTargetException, OrMapperException {
        for (int i = 0; i < refRelationships.length; i++) {
            addRelatedResultSet(source, model, values, refRelationships[i]);
        }
    }

    /**
     * Setup a new lazy loading ResultSet in the has a relationship of the model
     *
     * @param source Source which issued the query
     * @param model Model for which the query came
     * @param values Query values
     * @param reflectedRelationship Inflated Relationship
     */
    @SuppressWarnings("rawtypes")
    private void addRelatedResultSet(ResultSet<T> source, T model, HashMap<String, Object> values,
                                     ReflectedRelationship reflectedRelationship)
            throws OrMapperException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        // No related rows are queried here; each relationship gets a proxy built from this row's
        // values and the foreign class.
        ResultSet related = new LazyResultSetProxy(source.getOrMapper(),
                reflectedRelationship, values, reflectedRelationship
                .getForeignClass());
        reflectedRelationship.getSetter().invoke(model, related);
    }

    /**
     * Inflates a column value from the cursor for the given type at the provided index.
     *
     * @param cursor Cursor with data from the database
     * @param type Java type of the field
     * @param index Cursor column index of the column to read data from.
     * @return A java object of the value linked with the type
     */
    protected Object readColumnValueForType(Cursor cursor, Class type, int index) {
        Object value;
        if (boolean.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type)) {
            // Booleans are stored as integers; only positive values are true, so 0 and negatives
            // are false.
            value = cursor.getInt(index) > 0;
        } else if (byte[].class.isAssignableFrom(type) || Byte[].class.isAssignableFrom(type)) {
            byte[] blob = cursor.getBlob(index);
            value = blob;
            if (blob != null && Byte[].class.isAssignableFrom(type)) {
                Byte[] boxed = new Byte[blob.length];
                for (int i = 0; i < blob.length; i++) {
                    boxed[i] = blob[i];
                }
                value = boxed;
            }
        } else if (double.class.isAssignableFrom(type) || Double.class.isAssignableFrom(type)) {
            value = cursor.getDouble(index);
        } else if (float.class.isAssignableFrom(type) || Float.class.isAssignableFrom(type)) {
            value = cursor.getFloat(index);
        } else if (int.class.isAssignableFrom(type) || Integer.class.isAssignableFrom(type)) {
            value = cursor.getInt(index);
        } else if (long.class.isAssignableFrom(type) || Long.class.isAssignableFrom(type)) {
            value = cursor.getLong(index);
        } else if (short.class.isAssignableFrom(type) || Short.class.isAssignableFrom(type)) {
            value = cursor.getShort(index);
        } else if (String.class.isAssignableFrom(type)) {
            value = cursor.getString(index);
        } else if (Date.class.isAssignableFrom(type)) {
            long dateInSeconds = cursor.getLong(index);
            // A stored 0 means no date and yields null, so the epoch itself cannot be represented.
            if (dateInSeconds == 0) {
                value = null;
            } else {
                // The arithmetic is long because dateInSeconds is long, e.g. 1500000000 s becomes
                // 1500000000000 ms.
                long millis = 1000 * dateInSeconds;
                value = new Date(millis); // The column stores seconds since the epoch
            }
        } else {
            // Types not handled above are left to the subclass; a null result only logs, and the
            // field keeps its default.
            value = complexColumnInflator(cursor, type, index);
            if (value == null) {
                Log.w("garsavex-ORM", "Type is not assignable: " + type.getName());
            }
        }
        return value;
    }

    /**
     * Provides inflation for complex types such as enumerations, and references to other Java
     * models. This must be implemented in every subclass to provide their respective reflection.
     *
     * @param cursor Cursor with database data
     * @param type Java type of model field
     * @param index Cursor column index of the column to read data from
     * @return The inflated value, or null if the type is not supported
     */
    protected abstract Object complexColumnInflator(Cursor cursor, Class type, int index);

    /**
     * An ORM implementation's method for naming the getter of a reflected member.
     *
     * @param fieldName Reflected member name
     * @return String of the model getter method
     */
    protected abstract String getterNameForMember(String fieldName);

    /**
     * An ORM implementation's method for naming the setter of a reflected member.
     *
     * @param fieldName Reflected member name
     * @return String of the model setter method
     */
    protected abstract String setterNameForMember(String fieldName);

    /**
     * Creates a list of ReflectedRelationships based on the field names and methods of a Java
     * Bean Class.
     *
     * @param clazz Java Bean class
     * @return List of reflected relationships
     * @throws SecurityException Java reflection exception
     * @throws NoSuchMethodException Java reflection exception
     */
    private ReflectedRelationship[] getReflectedRelationships(Class<T> clazz) throws
            SecurityException, NoSuchMethodException {
        // The cache is keyed by class name. A soft reference may be cleared under memory pressure,
        // and the array is then rebuilt.
        ReflectedRelationship[] relationships = null;
        SoftReference<ReflectedRelationship[]> cRelationships =
                this.cachedRelationships.get(clazz.getName());
        if (cRelationships != null) {
            relationships = cRelationships.get();
        }
        if (relationships == null) {
            Method[] methods;
            Relationship relationship;


            List<ReflectedRelationship> tmp =
                    new ArrayList<ReflectedRelationship>();

            // getMethods returns public methods, inherited ones included; an annotated method is
            // used directly as the setter.
            methods = clazz.getMethods();
            for (int i = 0; i < methods.length; i++) {
                relationship = methods[i].getAnnotation(Relationship.class);
                if (relationship != null) {
                    tmp.add(new ReflectedRelationship(relationship,
                            methods[i]));
                }
            }
            // getDeclaredFields excludes inherited fields, so the superclass chain is walked up to
            // Object.
            Class<?> reflectee = clazz;
            while (reflectee != null && !(reflectee.equals(Object.class))) {
                Field[] fields = reflectee.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    relationship = fields[i].getAnnotation(Relationship.class);
                    if (relationship != null) {
                        String capitalized = StringUtils.capitalize(fields[i].getName());
                        // Looked up on clazz with getMethod, so the setter must be public and take
                        // the field's exact type; otherwise NoSuchMethodException propagates.
                        Method setter = clazz.getMethod("set" + capitalized,
                                new Class[]{fields[i].getType()});
                        // A relationship annotated on both a field and its setter method produces
                        // two entries, and both are inflated.
                        tmp.add(new ReflectedRelationship(relationship, setter));
                    }
                }

                reflectee = reflectee.getSuperclass();
            }
            relationships = tmp.toArray(new ReflectedRelationship[tmp
                    .size()]);

            // Cached even when empty, so classes without relationships are not scanned again.
            this.cachedRelationships.put(clazz.getName(),
                    new SoftReference<ReflectedRelationship[]>(
                            relationships));
        }
        return relationships;
    }

    /**
     * Takes a ResultSet and yields different ReflectedMember instances. ReflectedMember objects
     * represent the fields in a Java class that match database columns.
     *
     * @param resultSet Result set of fields and relationships corresponding to a database table
     *
     * @return Array of ReflectedMembers representing database columns. This array can then be used
     * as mapping from column index to field of a Java class.
     *
     * @throws OrMapperException Gets thrown on query or reflection errors.
     */
    @Override
    public ReflectedMember[] getReflectedMembers(ResultSet<T> resultSet) throws OrMapperException {
        ReflectedMember[] result = null;

        Class<T> clazz = resultSet.getClazz();
        // Shares its cache with the private overload. On a hit, the columns of this result set are
        // never consulted.
        SoftReference<ReflectedMember[]> cached = this.cachedMemberReflections.get(clazz.getName());
        if (cached != null) {
            result = cached.get();
        }

        if (result == null) {
            // On a miss, an unfiltered search is run only to learn the column names; it is closed
            // right after they are read.
            ResultSet<T> rs = resultSet.search(new SelectionArguments(), 0);
            rs.count();
            String[] columnNames = rs.getColumnNames();
            rs.close();

            // Any reflection failure is wrapped in an OrMapperException with an empty message.
            try {
                result = getReflectedMembers(clazz, columnNames);
            } catch (Exception e) {
                throw new OrMapperException("", e);
            }
        }
        return result;
    }

    /**
     * Takes a Class, based on a table model and a String array representing column names.
     * Returns a list of ReflectedMember objects based on JavaBean nomenclature. Accessor names
     * are derived from the column names.
     *
     * @param clazz Class type object
     * @param columns List of database columns
     *
     * @return List of all ReflectedMember objects representing mapped JavaBean fields to database
     * columns.
     */
    private ReflectedMember[] getReflectedMembers(Class<T> clazz, String[] columns) throws
            SecurityException, NoSuchMethodException {
        ReflectedMember[] result = null;
        // A cache hit is reused only if every cached member is among the columns passed;
        // otherwise the members are reflected again for these columns, and the cached list stays.
        SoftReference<ReflectedMember[]> cached = this.cachedMemberReflections.get(clazz.getName());
        if (cached != null) {
            result = cached.get();
        }
        boolean keepCached = result != null && !coversMembers(columns, result);
        if (keepCached) {
            result = null;
        }
        if (result == null) {
            List<ReflectedMember> rMembers = new ArrayList<ReflectedMember>();
            // Columns without matching accessors are skipped with a warning. The result can
            // therefore be shorter than columns and does not follow cursor indices, which is why
            // inflate looks each column up by name.
            for (int i = 0; i < columns.length; i++) {
                // Taking the column names and use name matching to reconcile
                // Java names and SQL column names
                ReflectedMember rMember = reflectFor(clazz, columns[i]);
                if (rMember != null) {
                    rMembers.add(rMember);
                } else {
                    Log.w("garsavex-ORM", "Reflection on column failed: " + columns[i]);
                }

            }
            result = rMembers.toArray(new ReflectedMember[rMembers.size()]);
            // Cached even when empty.
            if (!keepCached) {
                this.cachedMemberReflections.put(clazz.getName(),
                        new SoftReference<ReflectedMember[]>(result));
            }
        }
        return result;
    }

    private static boolean coversMembers(String[] columns, ReflectedMember[] members) {
        List<String> names = Arrays.asList(columns);
        for (ReflectedMember member : members) {
            if (!names.contains(member.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method allows fields to be reflected individually.
     *
     * @param clazz Class object of the JavaBean to reflect
     * @param fieldName Field to retrieve reflected information
     * @return A ReflectedMember of the JavaBean field
     */
    @Override
    public ReflectedMember getReflectedMember(Class<T> clazz, String fieldName) {
        return this.reflectFor(clazz, fieldName);
    }

    /**
     * Capitalizes the first character of the String.
     * @param string Field string to capitalize
     *
     * @return Capitalized string
     */
    protected String capitalize(String string) {
        // Null and empty strings are returned unchanged. Only a leading letter changes, e.g.
        // "name" becomes "Name", while "_id" stays as is.
        if (string != null && string.length() != 0) {
            char[] chars = string.toCharArray();
            if (Character.isLetter(chars[0])) {
                chars[0] = Character.toUpperCase(chars[0]);
            }
            string = String.valueOf(chars);
        }
        return string;
    }
}
