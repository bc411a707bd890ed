/*
 * Writes a copy of a media file whose first block of up to len bytes is repeated deep+1 times,
 * alternately XORed with a fixed ten-character key, followed by the rest of the file unchanged. It
 * also opens such a copy for a reader. saveFile and getDescriptor both open the source through
 * getFileInputStream and keep the stream in input, which release closes. getStart and getLength
 * mark the plain media at offset deep*len, so they match a saved file only when deep equals the
 * value used when saving.
 */
package tornenia.edu.client.video;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 实现加密文件
 */
public class Juan
{
	private FileInputStream input;
	private FileDescriptor descriptor;
	private String path;
	private String savePath;
	private File file;
	private static final int len = 1241;
	/**
	 * Number of repeated header blocks before the plain media.
	 */
	private int deep = 27;

	/**
	 * 保存文件 将原始文件通过异或运算计算成	加密文件
	 */
	public void saveFile()
	{
		if (savePath == null || savePath.equals(""))
		{
			System.out.println("您尚未设置要保存的路径！");
			return;
		}
		// savePath must contain a '/'; the part before the last one is created as a directory if
		// absent.
		String sp = savePath.substring(0, savePath.lastIndexOf("/"));
		File temp = new File(sp);
		if (!temp.exists())
			temp.mkdirs();
		FileOutputStream output;
		try
		{
			output = new FileOutputStream(savePath);
		} catch (FileNotFoundException e)
		{
			System.out.println("您设置的存储路径有误！");
			e.printStackTrace();
			return;
		}

		input = getFileInputStream();
		if (input == null)
			return;

		try
		{
			byte[] buffer = new byte[len];
			int byteread = input.read(buffer);
			// Each call XORs the same buffer again, so the copies alternate between keyed and
			// plain. For an odd deep such as 27 the buffer ends keyed, the next call restores it,
			// and the plain first chunk lands at byte deep*len (27*1241 = 33507).
			for (int i = 0; i < deep; i++)
			{
				encoding(buffer);
				output.write(buffer, 0, byteread);
			}
			encoding(buffer);
			output.write(buffer, 0, byteread);
			// Remaining chunks are copied exactly as read, without XOR.
			while ((byteread = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, byteread);
				output.flush();
			}
			input.close();
			output.close();
		} catch (IOException e)
		{
			System.out.println("文件读取或保存发生错误！");
			e.printStackTrace();
		}

	}

	/**
	 * 释放文件资源
	 */
	public void release()
	{
		try
		{
			if (input != null)
			{
				input.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 根据密码对缓冲区进行异或运算
	 * @param buf
	 */
	private void encoding(byte[] buf)
	{
		char ch[] = new char[] { 'C', 'H', 'A', 'N', 'G', 'E', '_', 'K', 'E',
				'Y' };
		for (int i = 0; i < buf.length; i++)
		{
			buf[i] ^= ch[i % ch.length];
		}
	}

	private FileInputStream getFileInputStream()
	{
		// A file set directly is used while it exists; otherwise path is resolved and remembered
		// in file.
		if (file == null || !file.exists())
		{
			if (path == null || path.equals(""))
			{
				System.out.println("您尚未设置要保存或播放的文件！");
				return null;
			} else
			{
				file = new File(path);
				if (!file.exists())
				{
					System.out.println("您所尝试保存或播放的文件 " + path + " 不存在！");
					return null;
				}
			}
		}
		FileInputStream input = null;
		try
		{
			input = new FileInputStream(file);
		} catch (FileNotFoundException e)
		{
			System.out.println("您设置的保存或播放文件有误！");
			e.printStackTrace();
		}
		return input;
	}

	public FileDescriptor getDescriptor() throws FileNotFoundException
	{
		if (input == null)
		{
			input = getFileInputStream();
			if (input == null)
				throw new FileNotFoundException(path);
		}
		try
		{
			// If getFD fails, the previously stored descriptor is returned, which may be null.
			descriptor = input.getFD();
		} catch (IOException e)
		{
			System.out.println("获得文件描述发生错误！");
			e.printStackTrace();
		}
		return descriptor;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setDeep(int deep)
	{
		this.deep = deep;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public void setSavePath(String savePath)
	{
		this.savePath = savePath;
	}

	public long getLength()
	{
		if (input == null)
			input = getFileInputStream();
		// Opening the stream first resolves file from path. With deep 31, a file yields its length
		// minus 38471.
		return file.length() - deep * len;
	}

	public long getStart()
	{
		return deep * len;
	}
}
