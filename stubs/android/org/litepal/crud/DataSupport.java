// Stand-in for LitePal's model base class (org.litepal.crud.DataSupport): one SQLite table per model class, "id" the row id.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DataSupport {

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        List<T> models = query(modelClass, null, "1");
        return models.isEmpty() ? null : models.get(0);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return database(modelClass).delete(tableName(modelClass), clause(conditions), args(conditions));
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return database(modelClass).update(tableName(modelClass), values, clause(conditions), args(conditions));
    }

    public static <T extends DataSupport> void saveAll(Collection<T> collection) {
        SQLiteDatabase db = LitePal.getDatabase();
        db.beginTransaction();
        try {
            for (T model : collection) {
                model.save();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean save() {
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                if (field.getName().equals("id")) {
                    idField = field;
                } else if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer) {
                    values.put(field.getName(), (Integer) value);
                } else if (value instanceof Long) {
                    values.put(field.getName(), (Long) value);
                } else if (value instanceof Double) {
                    values.put(field.getName(), (Double) value);
                } else if (value instanceof Float) {
                    values.put(field.getName(), (Float) value);
                } else {
                    values.put(field.getName(), (String) value);
                }
            }
            long rowId = database(getClass()).insert(tableName(getClass()), null, values);
            if (rowId == -1) {
                return false;
            }
            if (idField != null && idField.getType() == long.class) {
                idField.setLong(this, rowId);
            } else if (idField != null) {
                idField.setInt(this, (int) rowId);
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public int delete() {
        try {
            for (Field field : columns(getClass())) {
                if (field.getName().equals("id")) {
                    return deleteAll(getClass(), "id = ?", String.valueOf(field.get(this)));
                }
            }
            return 0;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String limit) {
        List<T> models = new ArrayList<>();
        List<Field> fields = columns(modelClass);
        Cursor cursor = database(modelClass).query(tableName(modelClass), null, clause(conditions),
                args(conditions), null, null, "id", limit);
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index == -1 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == int.class) {
                        field.setInt(model, cursor.getInt(index));
                    } else if (type == long.class) {
                        field.setLong(model, cursor.getLong(index));
                    } else if (type == double.class) {
                        field.setDouble(model, cursor.getDouble(index));
                    } else if (type == float.class) {
                        field.setFloat(model, cursor.getFloat(index));
                    } else if (type == boolean.class) {
                        field.setBoolean(model, cursor.getInt(index) != 0);
                    } else {
                        field.set(model, cursor.getString(index));
                    }
                }
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    private static SQLiteDatabase database(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            Class<?> type = field.getType();
            if (!field.getName().equals("id")) {
                sql.append(", ").append(field.getName()).append(type == String.class ? " TEXT"
                        : type == double.class || type == float.class ? " REAL" : " INTEGER");
            }
        }
        SQLiteDatabase db = LitePal.getDatabase();
        db.execSQL(sql.append(")").toString());
        return db;
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Class<?>> simpleTypes = Arrays.<Class<?>>asList(int.class, long.class, double.class, float.class,
                boolean.class, String.class);
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                        && simpleTypes.contains(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
