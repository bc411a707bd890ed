/*
 * Manages the "download" database, whose file holds both the download and download_record tables.
 * DownloadRecordHandler opens the same file, and each helper creates both tables, so whichever
 * opens the file first builds the full schema. insert reuses or creates the download row and then
 * inserts its records. The two query methods split downloads by whether their records are
 * finished, using FINISHED as a SQL condition.
 */
package tornenia.edu.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载（资源），与DownloadRecordHandler共用数据库文件
 * 
 * */
public class DownloadHandler extends SQLiteOpenHelper {

	/**
	 * NAME and VERSION are shared with DownloadRecordHandler so both helpers open the same
	 * database file at the same schema version.
	 */
	static final String NAME = "download";
	static final int VERSION = 1;
	static final String SQL_DOWNLOAD = "create table download(id integer primary key, "
			+ "resource int not null, "
			+ "resourcename varchar(50), "
			+ "picture varchar(50), "
			+ "category varchar(10), "
			+ "count int default 0, "
			+ "price float default 0, "
			+ "register int default 0)";
	/**
	 * download_id defaults to 0 for records that belong to no download, as
	 * DownloadRecordHandler.insert writes for apps.
	 */
	static final String SQL_RECORD = "create table download_record(id integer primary key, "
			+ "download_id int default 0, "
			+ "detail_id int not null, "
			+ "num int default 0, "
			+ "title varchar(50), "
			+ "local varchar(50), "
			+ "site int default 0, "
			+ "volume integer default 0, "
			+ "download_volume integer default 0)";
	/**
	 * Must name every column that read() looks up, since getColumnIndex returns -1 for a missing
	 * column.
	 */
	static final String[] COLUMNS = new String[] { "id", "resource", "resourcename", "picture"
			, "category", "count", "price", "register" };
	/** 下载完毕的记录 */
	static final String FINISHED = "(volume>0 and download_volume>=volume)";

	private SQLiteDatabase db;

	public DownloadHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public DownloadHandler(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public DownloadHandler(Context context) {
		this(context, NAME, VERSION);
		// Opens the database at construction, so each instance must be closed with close().
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates both tables because this helper may be the first to open the shared file.
		db.execSQL(SQL_DOWNLOAD);
		db.execSQL(SQL_RECORD);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 新增：同一资源已有下载时沿用它，再新增其下载记录
	 * 
	 * @param download
	 */
	public void insert(Download download) {
		// Reuses the row for the same resource when one exists, so inserting again only appends
		// new records to it; the existing row's other columns are not updated.
		Cursor cursor = db.query("download", new String[] { "id" }, "resource=?"
				, new String[] { download.getResource() + "" }, null, null, null);

		if (cursor.moveToNext()) {
			download.setId(cursor.getInt(cursor.getColumnIndex("id")));
		} else {
			// db.insert returns the new row id, or -1 on failure, and that value becomes the id
			// written into every record below.
			download.setId((int) db.insert("download", null, values(download)));
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();

		for (DownloadRecord record : download.getDownloadRecords()) {
			ContentValues value = DownloadRecordHandler.values(record);
			value.put("download_id", download.getId());

			// Each record gets its new row id so later update and delete calls can match it.
			record.setId((int) db.insert("download_record", null, value));
		}
	}

	/**
	 * 修改
	 * 
	 * @param download
	 */
	public void update(Download download) {
		// Writes every column except id; the records of this download are not touched.
		db.update("download", values(download), "id=?", new String[] { download.getId() + "" });
	}

	/**
	 * 正在下载：含未下载完的记录的下载
	 * 
	 * @return List<Download>
	 * */
	public List<Download> queryDownloading() {
		// FINISHED is "(volume>0 and download_volume>=volume)", so a record with volume 0 always
		// counts as still downloading. Example: volume 100 with download_volume 40 is returned
		// here.
		return queryByFinished("not " + FINISHED);
	}

	/**
	 * 已下载：含已下载完的记录的下载
	 * 
	 * @return List<Download>
	 * */
	public List<Download> queryDownloaded() {
		// Example: volume 100 with download_volume 100 is returned here. A download with both
		// kinds of records appears in both lists, each copy holding only its matching records.
		return queryByFinished(FINISHED);
	}

	/**
	 * Runs one record query per download row, so the cost grows with the number of downloads.
	 * finished is pasted into the SQL text and must be a valid condition.
	 */
	private List<Download> queryByFinished(String finished) {
		List<Download> downloads = new ArrayList<Download>();

		Cursor cursor = db.query("download", COLUMNS, null, null, null, null, "id");

		while (cursor.moveToNext()) {
			Download download = read(cursor);

			Cursor c = db.query("download_record", DownloadRecordHandler.COLUMNS
					, "download_id=? and " + finished, new String[] { download.getId() + "" }
					, null, null, "num");

			while (c.moveToNext()) {
				DownloadRecord record = DownloadRecordHandler.read(c);

				// Each record points back to its download object, so DownloadRecordHandler can
				// later derive download_id from it.
				record.setDownload(download);
				download.add(record);
			}
			if(c != null && !c.isClosed()) c.close();

			// A download with no records matching the filter is left out of the result.
			if (download.getDownloadRecords().size() > 0)
				downloads.add(download);
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();

		return downloads;
	}

	/**
	 * id is left out, so the same values serve insert and the id-matched update.
	 */
	static ContentValues values(Download download) {
		ContentValues value = new ContentValues();

		value.put("resource", download.getResource());
		value.put("resourcename", download.getResourcename());
		value.put("picture", download.getPicture());
		value.put("category", download.getCategory());
		value.put("count", download.getCount());
		value.put("price", download.getPrice());
		value.put("register", download.getRegister());

		return value;
	}

	/**
	 * The cursor must contain every name in COLUMNS and be positioned on a row.
	 */
	static Download read(Cursor cursor) {
		Download download = new Download();

		download.setId(cursor.getInt(cursor.getColumnIndex("id")));
		download.setResource(cursor.getInt(cursor.getColumnIndex("resource")));
		download.setResourcename(cursor.getString(cursor.getColumnIndex("resourcename")));
		download.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
		download.setCategory(cursor.getString(cursor.getColumnIndex("category")));
		download.setCount(cursor.getInt(cursor.getColumnIndex("count")));
		download.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));
		download.setRegister(cursor.getInt(cursor.getColumnIndex("register")));

		return download;
	}

	@Override
	public void close() {
		db.close();
	}

}
