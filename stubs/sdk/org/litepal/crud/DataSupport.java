// Stand-in for LitePal's DataSupport: a small ORM over android.database.sqlite in litepal.db.
// One table per model class (named after its simple name): an "id" INTEGER PRIMARY KEY column
// plus one column per non-static, non-transient field (int/long/short/boolean -> INTEGER,
// float/double -> REAL, String -> TEXT; other field types are not stored).
// conditions: conditions[0] is a where clause with ? placeholders, the rest its args; none = all rows.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSupport {

	private static SQLiteDatabase tablesDb;
	private static final Set<String> tables = new HashSet<String>();

	public synchronized boolean save() {
		try {
			SQLiteDatabase db = open(getClass());
			ContentValues values = new ContentValues();
			for (Field f : fields(getClass())) {
				put(values, f.getName(), f.get(this));
			}
			// Always inserts a new row and never writes the generated id back to the object, so
			// calling save() twice on one object stores two rows; LitePal instead assigns the id
			// and updates that row on a later save.
			return db.insert(getClass().getSimpleName(), "id", values) != -1;
		} catch (IllegalAccessException e) {
			return false;
		}
	}

	public static ClusterQuery where(String... conditions) {
		return new ClusterQuery(conditions);
	}

	public static <T> List<T> findAll(Class<T> modelClass) {
		return query(modelClass, null);
	}

	public static int deleteAll(Class<?> modelClass, String... conditions) {
		SQLiteDatabase db = open(modelClass);
		String where = clause(conditions);
		// "1" so SQLite reports the number of rows removed when there is no clause
		return db.delete(modelClass.getSimpleName(), where != null ? where : "1", args(conditions));
	}

	public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
		if (values == null || values.size() == 0) {
			return 0;
		}
		ContentValues v = new ContentValues();
		for (Map.Entry<String, Object> e : values.valueSet()) {
			put(v, e.getKey(), e.getValue());
		}
		SQLiteDatabase db = open(modelClass);
		return db.update(modelClass.getSimpleName(), v, clause(conditions), args(conditions));
	}

	static <T> List<T> query(Class<T> modelClass, String[] conditions) {
		SQLiteDatabase db = open(modelClass);
		List<Field> fields = fields(modelClass);
		List<T> list = new ArrayList<T>();
		Cursor c = db.query(modelClass.getSimpleName(), null, clause(conditions), args(conditions),
				null, null, "id");
		try {
			Constructor<T> ctor = modelClass.getDeclaredConstructor();
			ctor.setAccessible(true);
			while (c.moveToNext()) {
				T obj = ctor.newInstance();
				for (Field f : fields) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0 && !c.isNull(i)) {
						read(obj, f, c, i);
					}
				}
				list.add(obj);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("cannot read " + modelClass.getName(), e);
		} finally {
			c.close();
		}
		return list;
	}

	// The database, with the model's table made if this database does not have it yet.
	private static synchronized SQLiteDatabase open(Class<?> modelClass) {
		SQLiteDatabase db = LitePalApplication.getDatabase();
		if (db != tablesDb) {
			tables.clear();
			tablesDb = db;
		}
		String table = modelClass.getSimpleName();
		if (!tables.contains(table)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table
					+ "\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : fields(modelClass)) {
				sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
			}
			sql.append(")");
			db.execSQL(sql.toString());
			tables.add(table);
		}
		return db;
	}

	// Stored fields of the model and its superclasses below DataSupport.
	private static List<Field> fields(Class<?> modelClass) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> k = modelClass; k != null && k != DataSupport.class && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
						|| sqlType(f.getType()) == null || f.getName().equalsIgnoreCase("id")) {
					continue;
				}
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	/**
	 * Only these types get a column here, so a java.util.Date field, for example, is skipped and
	 * comes back from queries unset, whereas LitePal also stores Date fields.
	 */
	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t == String.class) {
			return "TEXT";
		}
		return null;
	}

	private static void put(ContentValues v, String key, Object o) {
		if (o == null) {
			v.putNull(key);
		} else if (o instanceof Boolean) {
			v.put(key, ((Boolean) o) ? 1 : 0);
		} else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
			v.put(key, ((Number) o).intValue());
		} else if (o instanceof Long) {
			v.put(key, (Long) o);
		} else if (o instanceof Float || o instanceof Double) {
			v.put(key, ((Number) o).doubleValue());
		} else {
			v.put(key, o.toString());
		}
	}

	private static void read(Object obj, Field f, Cursor c, int i) throws IllegalAccessException {
		Class<?> t = f.getType();
		if (t == int.class || t == Integer.class) {
			f.set(obj, c.getInt(i));
		} else if (t == long.class || t == Long.class) {
			f.set(obj, c.getLong(i));
		} else if (t == short.class || t == Short.class) {
			f.set(obj, c.getShort(i));
		} else if (t == boolean.class || t == Boolean.class) {
			f.set(obj, c.getInt(i) != 0);
		} else if (t == float.class || t == Float.class) {
			f.set(obj, c.getFloat(i));
		} else if (t == double.class || t == Double.class) {
			f.set(obj, c.getDouble(i));
		} else {
			f.set(obj, c.getString(i));
		}
	}

	private static String clause(String[] conditions) {
		return conditions == null || conditions.length == 0 ? null : conditions[0];
	}

	private static String[] args(String[] conditions) {
		if (conditions == null || conditions.length < 2) {
			return null;
		}
		return Arrays.copyOfRange(conditions, 1, conditions.length);
	}
}
