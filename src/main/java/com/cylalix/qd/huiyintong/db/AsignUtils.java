package com.cylalix.qd.huiyintong.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps a bean's instance fields to columns of the same names. mid is the row key, an INTEGER PRIMARY
 * KEY that SQLite fills when the bean has none; every other field is a TEXT column. The selfChange flag
 * is passed through by callers and does not change the mapping.
 */
public class AsignUtils {

    public static ContentValues asignBean2ContentValues(BaseBean bean, boolean selfChange) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(bean.getClass())) {
                Object v = f.get(bean);
                if (v != null) {
                    values.put(f.getName(), String.valueOf(v));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public static void asignCursor2Obj(Cursor cursor, BaseBean bean, boolean selfChange) {
        try {
            for (Field f : fields(bean.getClass())) {
                int i = cursor.getColumnIndex(f.getName());
                if (i < 0 || cursor.isNull(i)) {
                    continue;
                }
                String v = cursor.getString(i);
                Class<?> t = f.getType();
                if (t == int.class || t == Integer.class) {
                    f.set(bean, Integer.valueOf(v));
                } else if (t == long.class || t == Long.class) {
                    f.set(bean, Long.valueOf(v));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(bean, Boolean.valueOf(v));
                } else {
                    f.set(bean, v);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String asingBean2Sql(Class<?> beanClass, String tableName) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (")
                .append(MSqliteOpenHelper.MID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(beanClass)) {
            if (!MSqliteOpenHelper.MID.equals(f.getName())) {
                sql.append(", ").append(f.getName()).append(" TEXT");
            }
        }
        return sql.append(")").toString();
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<Field>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }
}
