/*
 * Stores browsing history and favorites in one SQLite table named "record", telling them apart by
 * the type column: queryByBrowse and both browse deletions use 0, and queryByFavorite uses 1.
 * Every read and write goes through the db field, which only the single-argument constructor
 * opens, so the other constructors leave the class unable to run queries. insert removes
 * duplicates by resource and type: isHaveRecord looks for a matching row and, if it finds one,
 * rewrites it in place with a fresh timestamp, so a new row is added only for an unseen pair.
 * Queries return rows newest first by update_time.
 */
package tornenia.edu.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tornenia.edu.client.dao.StringHandle;

/**
 * 浏览历史
 * 
 * */
public class RecordHandler extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper as the schema version; onUpgrade does nothing, so raising it runs
	 * no migration on existing databases.
	 */
	private static final int VERSION = 1;
	/**
	 * update_time has a default, but insert, update and updateTime always write it explicitly
	 * through StringHandle.formatDate, so stored values share that format with the cutoff in
	 * deleteRecordsOverdue.
	 */
	private static final String SQL = "create table record(id integer primary key, type int not null,"
			+ " update_time datetime DEFAULT CURRENT_TIMESTAMP, "
			+ "resource int not null,"
			+ "picture varchar(50) not null, "
			+ "title varchar(30) not null, "
			+ "category varchar(10) default NULL, "
			+ "volume int default 0,"
			+ "score float default NULL, "
			+ "count_download int default NULL)";

	/**
	 * Shared writable handle used by every query and write below; close releases it.
	 */
	private SQLiteDatabase db;

	public RecordHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public RecordHandler(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public RecordHandler(Context context) {
		this(context, "record", VERSION);
		// Opening here, rather than per call, is what lets the other methods use db directly.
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
	 * @param record
	 */
	public void insert(Record record) {

		// isHaveRecord also updates the matching row, so re-inserting a known resource refreshes
		// it instead of adding a second row.
		if (!isHaveRecord(record)) {
			ContentValues value = new ContentValues();

			value.put("type", record.getType());
			value.put("resource", record.getResource());
			value.put("picture", record.getPicture());
			value.put("title", record.getTitle());
			value.put("category", record.getCategory());
			value.put("volume", record.getVolume());
			value.put("score", record.getScore());
			value.put("update_time", StringHandle.formatDate(new Date()));
			value.put("count_download", record.getCount_download());

			db.insert("record", null, value);
		}
	}

	/**
	 * 修改
	 * 
	 * @param record
	 */
	public void update(Record record) {

		ContentValues value = new ContentValues();

		value.put("type", record.getType());
		value.put("resource", record.getResource());
		value.put("picture", record.getPicture());
		value.put("title", record.getTitle());
		value.put("category", record.getCategory());
		value.put("volume", record.getVolume());
		value.put("score", record.getScore());
		value.put("count_download", record.getCount_download());
		value.put("update_time", StringHandle.formatDate(new Date()));
		
		// Matches on id, so the record must carry a row id, as set by isHaveRecord or queryByType;
		// an id with no row changes nothing.
		db.update("record", value, "id=?", new String[] { record.getId() + "" });
	}
	
	/**
	 * 更新时间
	 * 
	 * @param record
	 */
	public void updateTime(Record record) {
		ContentValues value = new ContentValues();

		// Only the timestamp changes, which moves the row to the top of queryByType's newest-first
		// order.
		value.put("update_time", StringHandle.formatDate(new Date()));
		db.update("record", value, "id=?", new String[] { record.getId() + "" });
	}

	/**
	 * 删除一周前的资源浏览记录
	 * */
	public void deleteRecordsOverdue() {
		Date date = new Date();
		// 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, seven days, which still fits in an int before
		// it is subtracted from the long time.
		date.setTime(date.getTime() - 1000 * 60 * 60 * 24 * 7);

		// The type=0 condition limits deletion to browsing history, so favorites never expire
		// here.
		db.delete("record", "update_time<? and type=?", new String[] { StringHandle.formatDate(date), "0" });
	}

	/**
	 * 删除所有浏览记录
	 * */
	public void deleteAllRecords() {
		// Clears browsing history only; type 1 rows stay.
		db.delete("record", "type=?", new String[] { "0" });
	}

	/**
	 * 通过id 删除收藏或浏览记录
	 * 
	 * @param id
	 * */
	public void deleteRecordById(int id) {
		// Matches by id alone, so it removes a row of either type.
		db.delete("record", "id=?", new String[] { id + "" });
	}
	
	/**
	 * 按浏览时间 查询
	 * 
	 * @see #queryByType(int)
	 * @return ArrayList<Record> record_list
	 * */
	public List<Record> queryByBrowse() {
		return queryByType(0);
	}
	
	/**
	 * 查询记录是否存在
	 * 
	 * @param  Record record
	 * @return boolean
	 * */
	public boolean isHaveRecord(Record record) {
		boolean b = false;

		Cursor cursor = db.query("record", new String[] { "id", "resource" }
		, "resource=? and type=?"
		, new String[] { record.getResource() + "",  record.getType() + "" }
		, null, null, null);

		if (cursor.moveToNext()) {
			// Side effect: copies the row id into the caller's record and overwrites that row with
			// its fields, so this check is not read-only.
			record.setId(cursor.getInt(cursor.getColumnIndex("id")));
			update(record);
			
			b = true;
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();
		
		return b;
	}

	/**
	 * 按收藏时间 查询
	 * 
	 * @see #queryByType(int)
	 * @return ArrayList<Record> record_list
	 * */
	public List<Record> queryByFavorite() {
		return queryByType(1);
	}
	/**
	 * 根据type 查询
	 * 
	 * @param int type
	 * @return List<Record> record_list
	 * */
	public List<Record> queryByType(int type) {
		List<Record> record_list = new ArrayList<Record>();

		// Ordering by update_time descending puts the most recently touched record first.
		Cursor cursor = db.query("record", new String[] { "id", "picture", "type"
				, "update_time", "resource", "title", "category" , "volume", "score" ,
				"count_download" }, "type=?", new String[] { type + "" },
				null, null, "update_time desc");

		while (cursor.moveToNext()) {
			Record record = new Record();

			record.setId(cursor.getInt(cursor.getColumnIndex("id")));
			record.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
			record.setType(cursor.getInt(cursor.getColumnIndex("type")));
			record.setResource(cursor.getInt(cursor.getColumnIndex("resource")));
			record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			record.setCategory(cursor.getString(cursor.getColumnIndex("category")));
			record.setVolume(cursor.getInt(cursor.getColumnIndex("volume")));
			record.setScore(cursor.getFloat(cursor.getColumnIndex("score")));
			record.setCount_download(cursor.getInt(cursor.getColumnIndex("count_download")));

			record_list.add(record);
		}
		
		if(cursor != null && !cursor.isClosed()) cursor.close();
		
		return record_list;
	}

	@Override
	public void close() {
		// Closes only the handle opened in the constructor.
		db.close();
	}

}
