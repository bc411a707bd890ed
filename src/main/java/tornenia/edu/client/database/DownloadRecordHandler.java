/*
 * Manages the download_record table in the database file it shares with DownloadHandler. Records
 * can be inserted, updated, deleted together with their file, and looked up by detail_id with
 * their parent download. Other methods add up the space unfinished downloads still need and clean
 * up installed APKs. Installing is two steps: deleteApkFile(record) marks the record with
 * INSTALLED, and the no-argument deleteApkFile later removes the files of every marked record.
 */
package tornenia.edu.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tornenia.edu.client.dao.FileHandler;

/**
 * 下载记录（课），与DownloadHandler共用数据库文件
 * 
 * */
public class DownloadRecordHandler extends SQLiteOpenHelper {

	/** 已安装的应用记录的num */
	private static final int INSTALLED = -1000;
	/**
	 * Must include every column read() looks up.
	 */
	static final String[] COLUMNS = new String[] { "id", "download_id", "detail_id", "num"
			, "title", "local", "site", "volume", "download_volume" };

	private SQLiteDatabase db;
	private Context context;

	public DownloadRecordHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public DownloadRecordHandler(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public DownloadRecordHandler(Context context) {
		this(context, DownloadHandler.NAME, DownloadHandler.VERSION);
		// context is set only by this constructor; delete and deleteApkFile need it for
		// FileHandler.
		this.context = context;
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Same schema as DownloadHandler.onCreate, because either helper may create the shared
		// file.
		db.execSQL(DownloadHandler.SQL_DOWNLOAD);
		db.execSQL(DownloadHandler.SQL_RECORD);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 新增（不属于任何下载时download_id为0，如应用）
	 * 
	 * @param record
	 */
	public void insert(DownloadRecord record) {
		ContentValues value = values(record);
		// A record with no download gets download_id 0, so queryRecordByDetailId later finds no
		// parent for it.
		value.put("download_id", record.getDownload() == null ? 0 : record.getDownload().getId());

		record.setId((int) db.insert("download_record", null, value));
	}

	/**
	 * 修改
	 * 
	 * @param record
	 */
	public void update(DownloadRecord record) {
		// values omits download_id, so an update never moves a record to another download.
		db.update("download_record", values(record), "id=?", new String[] { record.getId() + "" });
	}

	/**
	 * 删除记录及其本地文件
	 * 
	 * @param record
	 */
	public void delete(DownloadRecord record) {
		// The row is removed before the file. Both happen regardless of whether the file exists.
		db.delete("download_record", "id=?", new String[] { record.getId() + "" });

		FileHandler fh = new FileHandler(context);
		if (record.getSite() == 0) {
			fh.deleteFile("resource/" + record.getLocal());
		} else {
			fh.deleteRAMFile(record.getLocal());
		}
	}

	/**
	 * 根据详细资源id 查询，附带其下载
	 * 
	 * @param int detail_id
	 * @return DownloadRecord 没有时为null
	 * */
	public DownloadRecord queryRecordByDetailId(int detail_id) {
		DownloadRecord record = null;

		// Only the first record with this detail_id is used when there are several.
		Cursor cursor = db.query("download_record", COLUMNS, "detail_id=?"
				, new String[] { detail_id + "" }, null, null, null);

		if (cursor.moveToNext()) {
			record = read(cursor);

			Cursor c = db.query("download", DownloadHandler.COLUMNS, "id=?"
					, new String[] { cursor.getInt(cursor.getColumnIndex("download_id")) + "" }
					, null, null, null);
			// With download_id 0 or a missing row, nothing matches and the record's download stays
			// null.
			if (c.moveToNext()) {
				record.setDownload(DownloadHandler.read(c));
			}
			if(c != null && !c.isClosed()) c.close();
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();

		return record;
	}

	/**
	 * 详细资源是否已有下载记录
	 * 
	 * @param int detail_id
	 * @return boolean
	 * */
	public boolean isHaveDownloadRecord(int detail_id) {
		Cursor cursor = db.query("download_record", new String[] { "id" }, "detail_id=?"
				, new String[] { detail_id + "" }, null, null, null);

		// true when at least one row has this detail_id.
		boolean b = cursor.moveToNext();
		if(cursor != null && !cursor.isClosed()) cursor.close();

		return b;
	}

	/**
	 * SD卡上未下载完的记录还需要的空间
	 * */
	public long countSDNeed() {
		return countNeed(0);
	}

	/**
	 * 手机内存中未下载完的记录还需要的空间
	 * */
	public long countRAMNeed() {
		return countNeed(1);
	}

	/**
	 * Adds volume - download_volume over unfinished records on one site. Example: volumes 500 and
	 * 300 with 200 and 0 downloaded give 300 + 300 = 600. The aggregate always returns one row, so
	 * moveToNext succeeds even when nothing matches.
	 */
	private long countNeed(int site) {
		long count = 0;

		Cursor cursor = db.rawQuery("select sum(volume-download_volume) from download_record where site=? and not "
				+ DownloadHandler.FINISHED, new String[] { site + "" });

		if (cursor.moveToNext()) {
			count = cursor.getLong(0);
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();

		return count;
	}

	/**
	 * 应用已交给安装程序：记为已安装，其安装包在deleteApkFile()时删除
	 * 
	 * @param record
	 */
	public void deleteApkFile(DownloadRecord record) {
		record.setNum(INSTALLED);
		// Persists the marker so the later cleanup can find this record.
		update(record);
	}

	/**
	 * 删除已安装应用的安装包
	 * */
	public void deleteApkFile() {
		// Only the files are deleted; the marked rows stay in the table.
		FileHandler fh = new FileHandler(context);

		Cursor cursor = db.query("download_record", COLUMNS, "num=?"
				, new String[] { INSTALLED + "" }, null, null, null);

		while (cursor.moveToNext()) {
			DownloadRecord record = read(cursor);

			if (record.getSite() == 0) {
				fh.deleteFile("resource/" + record.getLocal());
			} else {
				fh.deleteRAMFile(record.getLocal());
			}
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();
	}

	/**
	 * id and download_id are left out, so insert adds download_id itself and update keeps the
	 * stored one.
	 */
	static ContentValues values(DownloadRecord record) {
		ContentValues value = new ContentValues();

		value.put("detail_id", record.getDetail_id());
		value.put("num", record.getNum());
		value.put("title", record.getTitle());
		value.put("local", record.getLocal());
		value.put("site", record.getSite());
		value.put("volume", record.getVolume());
		value.put("download_volume", record.getDownload_volume());

		return value;
	}

	/**
	 * The cursor must include every name in COLUMNS and be positioned on a row.
	 */
	static DownloadRecord read(Cursor cursor) {
		DownloadRecord record = new DownloadRecord();

		record.setId(cursor.getInt(cursor.getColumnIndex("id")));
		record.setDetail_id(cursor.getInt(cursor.getColumnIndex("detail_id")));
		record.setNum(cursor.getInt(cursor.getColumnIndex("num")));
		record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		record.setLocal(cursor.getString(cursor.getColumnIndex("local")));
		record.setSite(cursor.getInt(cursor.getColumnIndex("site")));
		record.setVolume(cursor.getLong(cursor.getColumnIndex("volume")));
		record.setDownload_volume(cursor.getLong(cursor.getColumnIndex("download_volume")));

		return record;
	}

	@Override
	public void close() {
		db.close();
	}

}
