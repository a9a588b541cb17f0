/*
 * Stand-in for the KJFrame framework's KJDB, written from this app's callers: stores plain objects in
 * SQLite through Android's own API. Each entity class gets a table named after its simple name, with
 * a column for each of its own non-static fields of type String, a number or boolean, and an
 * autoincrement primary key "id" (the entity's own int id field if it has one).
 */
package org.kymjs.kjframe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.kymjs.kjframe.utils.SystemTool;

public class KJDB {

	private static final String DB_NAME = "kjdb.db";
	private static final String ID = "id";

	private static KJDB instance;

	private final Context context;
	private final SQLiteOpenHelper helper;

	private KJDB(Context context) {
		this.context = context;
		helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The running application's database (one open connection, shared by every caller). */
	public static synchronized KJDB create() {
		Context context = SystemTool.getAppContext();
		if (instance == null || instance.context != context) {
			if (instance != null) {
				instance.helper.close();
			}
			instance = new KJDB(context);
		}
		return instance;
	}

	/** Inserts obj as a new row; its id field, if any, is left to the autoincrement. */
	public void save(Object obj) {
		Class<?> cls = obj.getClass();
		SQLiteDatabase db = table(cls);
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(cls)) {
				if (ID.equals(field.getName())) {
					continue;
				}
				Object value = field.get(obj);
				if (value == null) {
					values.putNull(field.getName());
				} else if (value instanceof Boolean) {
					values.put(field.getName(), (Boolean) value ? 1 : 0);
				} else if (value instanceof String) {
					values.put(field.getName(), (String) value);
				} else if (value instanceof Double || value instanceof Float) {
					values.put(field.getName(), ((Number) value).doubleValue());
				} else {
					values.put(field.getName(), ((Number) value).longValue());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		db.insertOrThrow(cls.getSimpleName(), null, values);
	}

	/** The rows of cls's table matching where (SQL, as given). */
	public <T> List<T> findAllByWhere(Class<T> cls, String where) {
		SQLiteDatabase db = table(cls);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(cls.getSimpleName(), null, where, null, null, null, null);
		try {
			Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			List<Field> columns = columns(cls);
			while (cursor.moveToNext()) {
				T obj = constructor.newInstance();
				for (Field field : columns) {
					int index = cursor.getColumnIndex(field.getName());
					if (index < 0 || cursor.isNull(index)) {
						continue;
					}
					Class<?> type = field.getType();
					if (type == String.class) {
						field.set(obj, cursor.getString(index));
					} else if (type == int.class || type == Integer.class) {
						field.set(obj, cursor.getInt(index));
					} else if (type == long.class || type == Long.class) {
						field.set(obj, cursor.getLong(index));
					} else if (type == short.class || type == Short.class) {
						field.set(obj, cursor.getShort(index));
					} else if (type == byte.class || type == Byte.class) {
						field.set(obj, (byte) cursor.getInt(index));
					} else if (type == boolean.class || type == Boolean.class) {
						field.set(obj, cursor.getInt(index) != 0);
					} else if (type == float.class || type == Float.class) {
						field.set(obj, cursor.getFloat(index));
					} else if (type == double.class || type == Double.class) {
						field.set(obj, cursor.getDouble(index));
					}
				}
				list.add(obj);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Deletes the rows of cls's table matching where (SQL, as given). */
	public void deleteByWhere(Class<?> cls, String where) {
		table(cls).delete(cls.getSimpleName(), where, null);
	}

	/** The database, with cls's table created if it is not there yet. */
	private SQLiteDatabase table(Class<?> cls) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(cls.getSimpleName())
				.append("\" (\"" + ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : columns(cls)) {
			if (ID.equals(field.getName())) {
				continue;
			}
			sql.append(", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
		}
		sql.append(")");
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(sql.toString());
		return db;
	}

	/** cls's own non-static fields of type String, a number or boolean, made accessible. */
	private static List<Field> columns(Class<?> cls) {
		List<Field> columns = new ArrayList<Field>();
		for (Field field : cls.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || sqlType(field.getType()) == null) {
				continue;
			}
			field.setAccessible(true);
			columns.add(field);
		}
		return columns;
	}

	/** The column type for a field type, or null for a type that is not stored. */
	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		} else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		} else if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		return null;
	}
}
