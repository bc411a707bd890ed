/*
 * Wraps the "cache" SQLite database that maps remote picture paths to locally stored files. The
 * one-argument constructor opens the database at once, so every instance must be closed with
 * close(). HttpUtil.getHttpBitmap inserts rows, queryByPicture looks one up, and deleteAllCaches
 * removes every file through FileHandler before emptying the table.
 */
package tornenia.edu.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tornenia.edu.client.dao.FileHandler;

/**
 * 图片缓存：图片地址 -> 本地文件
 * 
 * */
public class CacheHandler extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	/**
	 * picture has no unique constraint, so the same picture can be inserted more than once;
	 * queryByPicture then returns only the first matching row.
	 */
	private static final String SQL = "create table cache(id integer primary key, "
			+ "picture varchar(100) not null, "
			+ "local varchar(100) not null)";

	private SQLiteDatabase db;
	private Context context;

	public CacheHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public CacheHandler(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public CacheHandler(Context context) {
		this(context, "cache", VERSION);
		// context is set only by this constructor; deleteAllCaches needs it, so instances made
		// with the other constructors cannot use that method.
		this.context = context;
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 新增
	 * 
	 * @param cache
	 */
	public void insert(Cache cache) {
		ContentValues value = new ContentValues();

		value.put("picture", cache.getPicture());
		value.put("local", cache.getLocal());

		// id is left out, so SQLite assigns it as the integer primary key; the Cache object's own
		// id is not updated.
		db.insert("cache", null, value);
	}

	/**
	 * 删除
	 * 
	 * @param cache
	 */
	public void delete(Cache cache) {
		// Matches on id alone, so the Cache must carry the id read back by queryByPicture.
		db.delete("cache", "id=?", new String[] { cache.getId() + "" });
	}

	/**
	 * 删除所有缓存及其文件
	 * */
	public void deleteAllCaches() {
		FileHandler fh = new FileHandler(context);

		// Files are deleted before the rows, while their local names can still be read from the
		// table.
		Cursor cursor = db.query("cache", new String[] { "local" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			fh.deleteFile(cursor.getString(cursor.getColumnIndex("local")));
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();

		db.delete("cache", null, null);
	}

	/**
	 * 根据图片地址 查询
	 * 
	 * @param String picture
	 * @return Cache 没有时为null
	 * */
	public Cache queryByPicture(String picture) {
		Cache cache = null;

		Cursor cursor = db.query("cache", new String[] { "id", "picture", "local" }
		, "picture=?", new String[] { picture }, null, null, null);

		// Reads only the first matching row, if any; a null return means no row matched.
		if (cursor.moveToNext()) {
			cache = new Cache();

			cache.setId(cursor.getInt(cursor.getColumnIndex("id")));
			cache.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
			cache.setLocal(cursor.getString(cursor.getColumnIndex("local")));
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();

		return cache;
	}

	@Override
	public void close() {
		// Closes the database opened in the constructor; the helper's own close is not called.
		db.close();
	}

}
