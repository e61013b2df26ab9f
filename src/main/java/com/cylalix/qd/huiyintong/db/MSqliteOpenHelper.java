/*
 * Owns the app's single SQLite database, which holds one table built from the RecordItem schema.
 * The synchronized getInstance ensures that concurrent first calls create only one helper. The
 * table name for a bean is chosen by instantiating its class.
 */
package com.cylalix.qd.huiyintong.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MSqliteOpenHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;

    private static MSqliteOpenHelper INSTANCE = null;
 
    public static final String MID = "mid";
    
    
    public static final String NEWLAND_RECORD = "NewLandRecords";
    
 

    private static final String DB_NAM = "ECASH.DB ";

    private MSqliteOpenHelper(Context context) {
        super(context, DB_NAM, null, DB_VERSION);

    }

    public static synchronized MSqliteOpenHelper getInstance(Context context) {
    	
        if (INSTANCE == null) {
            INSTANCE = new MSqliteOpenHelper(context);
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {


         db.execSQL(AsignUtils.asingBean2Sql(RecordItem.class, NEWLAND_RECORD));
         

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    	db.execSQL("DROP TABLE IF EXISTS " + NEWLAND_RECORD);

        this.onCreate(db);
    }

    public void closeDb() {
        close();
    }


    /**
     * 根据BEAN获得相应的表的名称 getTableName by bean
     */
    public static String getTableNameByBeanClass(Class<? extends Object> clazz) {

        try {
            if (clazz.newInstance() instanceof RecordItem) {
                return NEWLAND_RECORD;

            }  
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return "";
    }

}
