/*
 * Performs SQLite CRUD for beans through the shared MSqliteOpenHelper singleton. Every method maps
 * the bean class to its table with getTableNameByBeanClass and matches rows on the mid column.
 * Field copying between beans, ContentValues and cursors is handed to AsignUtils. Each call opens
 * a readable or writable database and stores it in the db field.
 */
package com.cylalix.qd.huiyintong.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 基本的操作,插，查，删of BaseBean
 */
public class BaseBeanServiceImpl implements BaseBeanService<BaseBean> {
    private MSqliteOpenHelper sqliteOpenHelper = null;
    private SQLiteDatabase db = null;

    public BaseBeanServiceImpl(Context mContext) {
        if (sqliteOpenHelper == null) {
            sqliteOpenHelper = MSqliteOpenHelper.getInstance(mContext);
        }
    }

    /**
     * Returns the insert's row id.
     */
    @Override
    public long create(BaseBean bean, boolean selfchange) {
        db = sqliteOpenHelper.getWritableDatabase();
        return db.insert(
                MSqliteOpenHelper.getTableNameByBeanClass(bean.getClass()),
                null,
                AsignUtils.asignBean2ContentValues(bean, false));
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has that mid.
     */
    @Override
    public int delete(String mid, Class<BaseBean> clz) {
        db = sqliteOpenHelper.getWritableDatabase();
        return db.delete(MSqliteOpenHelper.getTableNameByBeanClass(clz),
                MSqliteOpenHelper.MID + "=?",
                new String[]{
                        mid
                });
    }

    @Override
    public BaseBean read(String mid, Class<BaseBean> clz, boolean isselfchange) {
        BaseBean bean = null;
        db = sqliteOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(
                MSqliteOpenHelper.getTableNameByBeanClass(clz),
                null,
                MSqliteOpenHelper.MID + "=?",
                new String[]{
                        mid
                },
                null,
                null,
                null);
        if (cursor.moveToNext()) {
            try {
                bean = (BaseBean) clz.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
            AsignUtils.asignCursor2Obj(cursor, bean, isselfchange);
        }
        cursor.close();
        return bean;
    }

    @Override
    public List<BaseBean> readAll(Class<BaseBean> clazz,
            boolean selfchange) {
        List<BaseBean> beans = new ArrayList<BaseBean>();

        BaseBean bean = null;
        db = sqliteOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(
                MSqliteOpenHelper.getTableNameByBeanClass(clazz), null, null,
                null, null, null, null);
        while (cursor.moveToNext()) {
            try {
                bean = (BaseBean) clazz.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            AsignUtils.asignCursor2Obj(cursor, bean, selfchange);
            beans.add(bean);
        }
        if (cursor != null) {
            cursor.close();
        }
       

        return beans;
    }

    @Override
    public int update(BaseBean bean, boolean selfchange) {
        db = sqliteOpenHelper.getWritableDatabase();
        return db.update(
                MSqliteOpenHelper.getTableNameByBeanClass(bean.getClass()),
                AsignUtils.asignBean2ContentValues(bean, selfchange),
                MSqliteOpenHelper.MID + "=?",
                new String[]{
                        bean.getMid()
                });
    }

}
