/*
 * Keeps a local SQLite table of error reports, each row holding a key, a JSON text and a count.
 * getInstance must run first: it opens the database file once, rebuilds the table whenever the
 * stored version differs, and sets the shared static mDatabase that every other method reads.
 * addErrorInfo and deleteErrorInfo do nothing while that database is null, getErrorList returns
 * null, and all three serialize on mCollectionLock. Rows with a count of zero and rows with a
 * positive count are read back as two separate lists. updateErrorData moves a row from the first
 * list to the second by writing its count plus one.
 */
package cn.com.privador.android.payment.common.error;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import cn.com.privador.android.payment.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 错误信息数据缓存类
 * 
 */
public class ErrorReportDatabase {
	/**
	 * log Tag
	 */
	protected static final String TAG = "ErrorReportDatabase";
	/**
	 * 数据库文件名
	 */
	public static final String DATABASE_FILE = "ErrorReportDatabase.db";
	/**
	 * 数据库版本号
	 * <br>注意当数据库表发生变化时：这里数据库版本必须修改
	 */
	public static final int DATABASE_VERSION = 2;

	/**
	 * 表名
	 */
	public static final String TABLE_NAME = "errorReport";

	/**
	 * 表的ID列列名
	 */
	public static final String ID_COL = "_id";
	/**
	 * 表的错误ID列列名
	 */
	public static final String ERROR_KEY_COL = "errorKey";
	/**
	 * 表的错误JSON内容列列名
	 */
	public static final String ERROR_JSON_COL = "errorJson";
	/**
	 * 表的错误次数列列名
	 */
	public static final String ERROR_NUM_COL = "errorNum";

	/**
	 * 创建错误相信息数据表
	 */
	public static final String CREATE_ERROR_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + ID_COL + " INTEGER PRIMARY KEY" + "," + ERROR_KEY_COL + " TEXT" + ","
			+ ERROR_JSON_COL + " TEXT" + "," + ERROR_NUM_COL
			+ " INTERGER)";
	/**
	 * 数据操作单例
	 */
	public static ErrorReportDatabase mInstance = null;
	/**
	 * 数据库实例
	 */
	public static SQLiteDatabase mDatabase = null;
	/**
	 * 错误表ID列
	 */
	private static final String[] ID_PROJECTION = new String[]{ID_COL
	};
	/**
	 * 操作数据线程锁
	 */
	public final Object mCollectionLock = new Object();

	/**
	 * Singleton, private constructor.
	 */
	private ErrorReportDatabase()
	{
	}

	/**
	 * Get the error report database.
	 */
	public static synchronized ErrorReportDatabase getInstance(Context context)
	{
		// Create the instance if necessary.
		if (mInstance == null)
		{
			// The instance is stored before the database is opened, so a later call returns it
			// even if opening left mDatabase null.
			mInstance = new ErrorReportDatabase();

			// Open the database
			try
			{
				mDatabase = context.openOrCreateDatabase(DATABASE_FILE, Context.MODE_PRIVATE, null);
			}
			catch (SQLiteException e)
			{
				// A file that cannot be opened is deleted and opened once more; if the delete
				// reports false, mDatabase stays null and the data methods below turn into no-ops.
				if (context.deleteDatabase(DATABASE_FILE))
				{
					mDatabase = context.openOrCreateDatabase(DATABASE_FILE, Context.MODE_PRIVATE, null);
				}
			}

			// Run the upgrade code.
			if (mDatabase != null && mDatabase.getVersion() != DATABASE_VERSION)
			{
				// This also runs for a new file, whose SQLite user_version reads 0. Any mismatch,
				// upward or downward, triggers the rebuild; if upgradeDatabase throws,
				// setTransactionSuccessful is skipped and endTransaction rolls the drop back.
				mDatabase.beginTransaction();
				try
				{
					upgradeDatabase();
					mDatabase.setTransactionSuccessful();
				}
				finally
				{
					mDatabase.endTransaction();
				}
			}

			// Turn off lock checking.
			if (mDatabase != null)
			{
				mDatabase.setLockingEnabled(false);
			}
		}

		return mInstance;
	}

	/**
	 * Upgrade the database, dropping and rebuilding all tables.
	 */
	private static void upgradeDatabase()
	{
		// Existing rows are discarded rather than migrated, so raising DATABASE_VERSION clears
		// every cached report on the next start.
		int oldVersion = mDatabase.getVersion();
		LogUtil.e(TAG, "Upgrading database from version " + oldVersion + " to " + DATABASE_VERSION + ", which will destroy old data");
		// Rebuild the tables
		mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// Setting the version inside the same transaction as the drop and create keeps all three
		// changes together.
		mDatabase.setVersion(DATABASE_VERSION);
		mDatabase.execSQL(CREATE_ERROR_TABLE);
	}

	/**
	 * 
	 * @discription 添加错误信息
	 * 
	 * @param errorInfo
	 */
	public void addErrorInfo(ErrorInfo errorInfo) {
		if (errorInfo == null || mDatabase == null) {
			return;
		}
		synchronized (mCollectionLock) {
			ContentValues c = new ContentValues();
			c.put(ERROR_KEY_COL, errorInfo.getKey());
			c.put(ERROR_JSON_COL, errorInfo.getJson());
			c.put(ERROR_NUM_COL, errorInfo.getNum());
			// errorKey has no unique constraint, so adding the same key twice stores two rows;
			// ERROR_KEY_COL is passed as the column to fill with null if the values were empty.
			mDatabase.insert(TABLE_NAME, ERROR_KEY_COL, c);
		}
	}

	/**
	 * 
	 * @discription 根据错误ID删除错误信息
	 * 
	 * @param key
	 */
	public void deleteErrorInfo(String key) {
		if (key == null || mDatabase == null) {
			return;
		}
		synchronized (mCollectionLock) {
			// Removes every row whose key matches, duplicates included.
			mDatabase.delete(TABLE_NAME, "(" + ERROR_KEY_COL + " == ?)", new String[]{key + ""});
		}
	}

	/**
	 * 
	 * @discription 更新错误数据
	 * 
	 * @param errorInfo
	 */
	public void updateErrorData(ErrorInfo errorInfo) {
		ContentValues args = new ContentValues();
		args.put(ERROR_KEY_COL, errorInfo.getKey());
		args.put(ERROR_JSON_COL, errorInfo.getJson());
		// The stored count is the passed object's count plus one, not the row's own value: a
		// report read with count 0 is written back as 1, which moves it from getErrorList(true) to
		// getErrorList(false).
		args.put(ERROR_NUM_COL, errorInfo.getNum()+1);// 更新错误次数
		// Every row carrying this key gets the same new values.
		mDatabase.update(TABLE_NAME, args, ERROR_KEY_COL + " = ?", new String[]{String.valueOf(errorInfo.getKey())});
	}

	/**
	 * 获取错误信息列表
	 * 
	 * @param isFirst
	 *            true：获取尚未上传过的错误；false：获取已上传过的错误
	 * @return 错误信息列表，数据库未打开时为null
	 */
	public List<ErrorInfo> getErrorList(boolean isFirst) {
		if (mDatabase == null) {
			return null;
		}
		List<ErrorInfo> records = new ArrayList<ErrorInfo>();
		synchronized (mCollectionLock) {
			Cursor cursor = null;
			try {
				String[] paramArray = new String[]{"0"};
				// Both branches bind the single parameter "0": true selects errorNum = 0, false
				// selects errorNum > 0.
				String selection = isFirst?ERROR_NUM_COL + " = ? ":ERROR_NUM_COL + " > ? ";
				String querySQL = "SELECT * FROM " + TABLE_NAME + " WHERE "
						+ selection;
				// 查询SQL
				cursor = mDatabase.rawQuery(querySQL, paramArray);
				// 获取记录
				if (cursor.moveToFirst()) {
					do {
						ErrorInfo errorInfo = new ErrorInfo();
						// Column indexes 1 to 3 rely on the CREATE_ERROR_TABLE column order, with
						// _id at index 0 skipped.
						errorInfo.setKey(cursor.getString(1));
						errorInfo.setJson(cursor.getString(2));
						errorInfo.setNum(cursor.getInt(3));
						records.add(errorInfo);
					} while (cursor.moveToNext());
				}

			} catch (final IllegalStateException ex) {
				// On an IllegalStateException the rows read before it are still returned.
				LogUtil.e(TAG, "getUsernamePassword", ex);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		// An empty list, not null, means the database is open but no row matched.
		return records;
	}
}
