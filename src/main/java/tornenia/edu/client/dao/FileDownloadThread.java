/*
 * Downloads one remote file over HTTP into a local file, resuming near the local file's current
 * length. The constructor asks the server for the total length and picks a start offset. run then
 * requests that byte range and writes it at the same offset, while a caller can call stop and read
 * progress, size, completion and flag. flag stays 0 unless something fails: 3 for an unknown
 * length or a read error, 2 for running out of memory, 1 for an I/O error while external storage
 * is unmounted.
 */
package tornenia.edu.client.dao;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * 资源下载线程。 描述：采用HTTP连接和RandomAccessFile对象下载远程服务器上的一个文件，从本地已有长度处续传。
 * 
 */
public class FileDownloadThread {

	private static final int BUFFER_SIZE = 1024;
	private String path;
	private File file;
	private long curPosition;
	private long endPosition;
	private boolean finished = false, stop = false;
	int flag;

	public FileDownloadThread(String path, File file) {
		this.path = path;
		this.file = file;
		// Starts one buffer before the local end so the last block is fetched again; a local
		// length of 5000 gives a start of 3976.
		this.curPosition = file.length() - BUFFER_SIZE;
		try {
			URL url = new URL(path);
			URLConnection conn = url.openConnection();
			endPosition = conn.getContentLength();
			((HttpURLConnection) conn).disconnect();
			// getContentLength gives -1 when the server sends no length; returning here skips the
			// adjustment below.
			if (-1L == endPosition) {
				this.flag = 3;
				return;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A local length equal to the total means nothing is left, so the start moves to the end
		// and run writes nothing. A local file shorter than one buffer gives a negative start,
		// which is clamped to 0.
		if (curPosition + BUFFER_SIZE == endPosition) {
			curPosition = endPosition;
		} else if (curPosition < 0) {
			curPosition = 0;
		}

	}

	public void run() {
		BufferedInputStream bis = null;
		RandomAccessFile fos = null;
		byte[] buf = new byte[BUFFER_SIZE];
		URLConnection con = null;
		try {
			URL url = new URL(path);
			con = url.openConnection();
			con.setAllowUserInteraction(true);
			con.setRequestProperty("Range", "bytes=" + curPosition + "-"
					+ endPosition);
			fos = new RandomAccessFile(file, "rw");
			fos.seek(curPosition);
			bis = new BufferedInputStream(con.getInputStream());
			// Deleting the local file from outside also ends the loop.
			while (!stop && curPosition < endPosition && file.exists()) {
				int len = 0;
				try {
					len = bis.read(buf, 0, BUFFER_SIZE);
					if(-1 ==len)
						break;
				} catch (IOException e) {
					flag = 3;
					break;
				}
				fos.write(buf, 0, len);
				curPosition = curPosition + len;
			}
			// Completion is judged by the file's length on disk, not by the bytes counted in this
			// run.
			if (file.length() == endPosition)
				finished = true;
		} catch (OutOfMemoryError e) {
			flag = 2;
			e.printStackTrace();
		} catch (IOException e) {
			if (flag != 3 && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				flag = 1;
			}
			e.printStackTrace();
		}finally{
			try {
				if (bis != null)
					bis.close();
				if (fos != null)
					fos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public long getDownloadSize() {
		return file.length();
	}

	public long getFileSize() {
		return endPosition;
	}

	public void stop() {
		stop = true;
	}

	public boolean isStop() {
		return stop;
	}
	public int getFlag() {
		return flag;
	}
}
