/*
 * Saves, opens and deletes files under a "tornenia" folder on external storage, and deletes files
 * in a "resource" folder under the address that StringHandle.getRAMAddress gives. Whether external
 * storage is mounted is read once in the constructor, so the store and open methods skip their
 * work if it was unmounted at that time. The store methods return a path relative to that folder,
 * which getFileStream and deleteFile accept back.
 */
package tornenia.edu.client.dao;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * 本地文件访问整理类。
 * 
 * 针对本地SD卡、本机存储（RAM）的读写、删除功能。
 * 
 */
public class FileHandler {
	private String SDPATH,FILESPATH;
	public static final String Path="/tornenia/";
	private boolean hasSD=false;
	private Context context;
	public FileHandler(Context context){
		this.context = context;
		hasSD=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		SDPATH = Environment.getExternalStorageDirectory().getPath();
		FILESPATH = this.context.getFilesDir().getPath();
	}
	
	/**
	 * Returns null when storage was unmounted or writing fails. The caller keeps the input stream,
	 * which is read to its end but not closed here.
	 */
	public String storeWithExtension(String path, InputStream inputStream, String fileName) {
		
		String dirPath = SDPATH + Path + path;
		String fileDir = null;
		if (hasSD) {
			File file = new File(dirPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// Only the extension is kept from fileName: "a.b.png" gives ".png", and a name without
			// a dot gives none.
			File target = new File(fileDir = dirPath + "/" + StringHandle.getcode()+(fileName.lastIndexOf(".")<0?"":fileName.substring(fileName.lastIndexOf("."))));
			
			OutputStream out = null;
			try {
				target.createNewFile();
				out = new FileOutputStream(target);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.flush();
				// Replaces the absolute path with the relative one only after the copy succeeds.
				fileDir = path + "/" + target.getName();
			} catch (IOException e1) {
				fileDir = null;
				e1.printStackTrace();
			}finally{
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileDir;
	}
	
	/**
	 * Works like storeWithExtension, but the generated name gets no extension.
	 */
	public String store(String path, InputStream inputStream) {
		
		String dirPath = SDPATH + Path + path;
		String fileDir = null;
		if (hasSD) {
			File file = new File(dirPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			File target = new File(fileDir = dirPath + "/" + StringHandle.getcode());
			
			OutputStream out = null;
			try {
				target.createNewFile();
				out = new FileOutputStream(target);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.flush();
				fileDir = path + "/" + target.getName();
			} catch (IOException e1) {
				fileDir = null;
				e1.printStackTrace();
			}finally{
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileDir;
	}
	
	public InputStream getFileStream(String path) {
		String dirPath = SDPATH + Path + path;
		InputStream inputStream = null;
		if (hasSD) {
			try {
				// A missing file gives null rather than an exception.
				inputStream = new FileInputStream(dirPath);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		return inputStream;

	}

	/**
	 * Works without checking mount state, and a missing file is ignored.
	 */
	public void deleteFile(String path) {
		String dirPath = SDPATH + Path + path;
		File file = new File(dirPath);
		if(file.exists())
			file.delete();
	}
	
	public void deleteRAMFile(String fileName) {
		String dirPath = StringHandle.getRAMAddress(context) + "resource/" + fileName;
		File file = new File(dirPath);
		if(file.exists())
			file.delete();
	}
}
