/*
 * Downloads one resource's file in the background and reports the outcome through dialogs and
 * toasts on the current screen. doInBackground asks the server for the file address by detail id
 * and keeps the reply's flag. It then picks SD-card or internal storage from the DownloadRecord's
 * site and runs a FileDownloadThread on the worker thread. While that runs, update_ui polls the
 * thread every 500 ms to save and show progress. onPostExecute turns the server flag or the thread
 * flag into a message, starts the next task queued in the session's "downloadApkList", and offers
 * install or delete once the whole file has arrived.
 */
package tornenia.edu.client.dao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.database.DownloadRecordHandler;
import tornenia.edu.client.po.Resource;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.R;
import tornenia.edu.more.function.DetailedInterfaceActivity;

public class DownloadAPKAsyncTask extends AsyncTask<Object, Object, Object>
{
	/**
	 * Detail id of the resource, used both for the address query and to look up the
	 * DownloadRecord.
	 */
	int id;
	/**
	 * File name relative to the download directory; when empty it is generated in doInBackground
	 * and saved into the record.
	 */
	String savepath;
	Resource resource;
	DownloadRecord record;
	/**
	 * Flag from the server reply, or 8 when the reply is null or cannot be read; 0, 1 and 3 end
	 * the task before any download starts.
	 */
	int flag;
	/**
	 * Stays null when doInBackground returns early, which is why later code checks it before
	 * polling or offering install.
	 */
	FileDownloadThread fdt = null;
	TorneniaSession session = TorneniaSession.getSession();
	/**
	 * Created in the constructor, so posted runnables run on the looper of the thread that built
	 * the task.
	 */
	Handler handler;
	/**
	 * Optional views attached through setText and setBar and detached by stop; update_ui skips
	 * whichever is null.
	 */
	TextView text;
	ProgressBar bar;

	public DownloadAPKAsyncTask(int id, String path, Resource resource)
	{
		this.resource = resource;
		this.id = id;
		this.savepath = path;
		handler = new Handler();
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		String path = null;
		record = null;
		Context context = (Context) session.get("current_context");
		try
		{
			JSONObject json = ResourceDao.queryDetailResourceAddress(context.getResources().getString(
					R.string.message), id, 1);

			// A null reply is treated like a network failure and handled by the same branch as
			// flag 8.
			if (json == null)
			{
				flag = 8;
				return null;
			}

			flag = json.getInt("flag");
			// These flags end the task here with no record loaded; onPostExecute shows the login,
			// purchase or unavailable dialog for each.
			if (flag == 0 || 1 == flag || 3 == flag)
			{
				return null;
			}

			path = json.getString("message");
			// The reply's message is a relative path, so it is appended to a fixed base address to
			// form the download URL.
			path = "http://downloads.example/upload/" + path;

			DownloadRecordHandler drh = new DownloadRecordHandler(context);
			record = drh.queryRecordByDetailId(id);
			// The generated name is a code from StringHandle.getcode() plus the remote extension,
			// e.g. code 123 and a path ending "app.apk" give "123.apk"; saving it in the record
			// lets later runs reuse the same file.
			if (savepath == null || savepath.equals(""))
			{
				savepath = new StringBuilder(String.valueOf(StringHandle.getcode())).append(
						path.substring(path.lastIndexOf("."))).toString();
				record.setLocal(savepath);
				drh.update(record);
			}
			drh.close();
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			flag = 8;
			return null;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			flag = 8;
			return null;
		}
		String dowloadDir = null;
		// Site 0 prefers the SD card; when no card is mounted the download falls back to internal
		// storage and site 1 is saved, so install later looks in the same directory.
		if (record.getSite() == 0)
		{
			boolean sdCardExists = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (sdCardExists)
			{
				dowloadDir = new StringBuilder(String.valueOf(StringHandle.getSDAddress())).append("resource/")
						.toString();
			}
			else
			{
				dowloadDir = new StringBuilder(String.valueOf(StringHandle.getRAMAddress(context)))
						.append("resource/").toString();
				DownloadRecordHandler drh = new DownloadRecordHandler(context);
				record.setSite(1);
				drh.update(record);
				drh.close();
			}
		}
		else
		{
			dowloadDir = new StringBuilder(String.valueOf(StringHandle.getRAMAddress(context))).append(
					"resource/").toString();
		}
		// Builds the whole directory chain before the file inside it is created.
		File file = new File(dowloadDir);
		if (!file.exists())
		{
			file.mkdirs();
		}

		file = new File(dowloadDir + savepath);
		System.out.println("下载地址：" + dowloadDir + savepath);
		// A failure to create the file is only printed; the download is still attempted.
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		fdt = new FileDownloadThread(path, file);
		// publishProgress runs onProgressUpdate on the UI thread, starting the polling loop before
		// run() blocks this worker thread until the download ends.
		publishProgress();
		fdt.run();
		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		final Activity context = (Activity) session.get("current_context");
		// Server flags are checked before the download thread's flag, so a thread flag is only
		// examined once a download actually ran.
		if (flag == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = "下载此内容需要登录，您尚未登录或已掉线！";
			builder.setTitle("下载提示")
					.setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).create().show();
		}
		else if (1 == flag)
		{
			// "Buy" leads to a confirmation dialog when the network is up; "Cancel" deletes the
			// download record for this id.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = "下载" + resource.getResourcename() + "需要购买，您尚未购买或订单已过期！";
			builder.setTitle("下载提示")
					.setMessage(message)
					.setPositiveButton("购买", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							if (!HttpUtil.isNetworkConnected(context))
							{
								Toast.makeText(context, "网络连接中断，请稍后再试……", Toast.LENGTH_SHORT).show();
							}
							else
							{
								new AlertDialog.Builder(context)
										.setTitle("购买提示")
										.setMessage(
												"您确定要购买应用 " + resource.getResourcename()
														+ " 吗？（需要花费 "
														+ StringHandle.getPrice(resource.getCost())
														+ " 元）")
										.setNegativeButton("取消", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface arg0, int arg1)
											{

											}
										}).setPositiveButton("确定", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int whichButton)
											{
												// Runs the purchase request from the click handler,
												// so it executes on the UI thread.
												isBuySucceed(context, resource.getCost(), resource.getId());
											}
										}).create().show();
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DownloadRecordHandler drh = new DownloadRecordHandler(context);
							DownloadRecord record = drh.queryRecordByDetailId(DownloadAPKAsyncTask.this.id);
							drh.delete(record);
							drh.close();
							dialog.dismiss();
						}
					}).create().show();
		}
		else if (3 == flag)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message;
			if (record != null)
			{
				message = "应用《" + record.getDownload().getResourcename() + "》已下架或已过期，不能继续下载，系统将删除此下载临时文件……";
			}
			else
				message = "正在下载的应用已下架或已过期，不能继续下载，系统将删除此下载临时文件……";
			builder.setTitle("下载提示").setMessage(message)
					.setNegativeButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The record is re-queried by id rather than taken from the field.
							DownloadRecordHandler drh = new DownloadRecordHandler(context);
							DownloadRecord record = drh.queryRecordByDetailId(DownloadAPKAsyncTask.this.id);
							drh.delete(record);
							drh.close();
							dialog.dismiss();
						}

					}).create().show();
		}
		else if (8 == flag || 3 == fdt.getFlag())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = "您的网络不给力，下载终止，请稍后再试！";
			builder.setTitle("下载提示")
					.setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).create().show();
		}
		else if (1 == fdt.getFlag())
		{
			// Thread flag 1: the message depends on whether the file was being written to the SD
			// card or to internal storage.
			String message;
			if (record.getSite() == 0)
			{
				if (record != null)
					message = resource.getResourcename() + "下载终止，请检查SD卡后再下载";
				else
					message = "有文件下载终止，请检查SD卡后再下载";
			}
			else
			{
				message = "下载发生错误，可能是内存不足，请清理内存后再下载";
			}
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();

		}
		else if (2 == fdt.getFlag())
		{// 磁盘空间不足
			// Thread flag 2 keeps a general message unless free space on the chosen storage is
			// below 1 MiB (1,048,576 bytes), in which case the message names that storage.
			String message = resource.getResourcename() + "下载终止，空间不足，请清理后再下载";
			if (record != null)
			{
				if (record.getSite() == 0)
				{
					if (StringHandle.getSDCardAvailableBytes() < 1 * 1024 * 1024)
						message = resource.getResourcename() + "下载终止，SD卡空间不足，请清理后再下载";
				}
				else
				{
					if (StringHandle.getRAMCardAvailableBytes() < 1 * 1024 * 1024)
						message = resource.getResourcename() + "下载终止，手机空间不足，请清理后再下载";
				}
			}
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
		@SuppressWarnings("unchecked")
		List<DownloadAPKAsyncTask> list = (List<DownloadAPKAsyncTask>) session.get("downloadApkList");
		list.remove(this);
		if (list.size() > 0)
		{
			try
			{
				list.get(0).execute();
			}
			catch (Exception e)
			{

			}
		}

		// One last refresh so the saved and shown progress reflect the final sizes even if the
		// polling loop has already stopped.
		if (fdt != null)
			handler.post(update_ui);
		// Completion means the downloaded byte count equals the file size reported by the thread.
		if (fdt != null && fdt.getDownloadSize() == fdt.getFileSize())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = resource.getResourcename() + " 下载完毕，是否开始安装？";
			builder.setTitle("下载提示")
					.setMessage(message)
					.setPositiveButton("安装", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String dowloadDir = null;
							// Rebuilds the directory from the record's site, matching the choice
							// made in doInBackground, including the fallback to site 1.
							if (DownloadAPKAsyncTask.this.record.getSite() == 0)
							{
								dowloadDir = new StringBuilder(String.valueOf(StringHandle.getSDAddress()))
										.append("resource/").toString();
							}
							else
							{
								dowloadDir = new StringBuilder(String.valueOf(StringHandle.getRAMAddress(context)))
										.append("resource/").toString();
							}
							System.out.println("安装地址：" + dowloadDir + savepath);
							handler.post(new InstallAPK(context, dowloadDir + savepath));
							dialog.dismiss();
							if (context instanceof DetailedInterfaceActivity)
								((DetailedInterfaceActivity) context).installed();
						}
					}).setNegativeButton("删除", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							if (context instanceof DetailedInterfaceActivity)
								((DetailedInterfaceActivity) context).needDownload();
							DownloadRecordHandler drh = new DownloadRecordHandler(context);
							drh.delete(record);
							drh.close();
						}
					}).create().show();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Object... values)
	{
		// Only one publishProgress call is made per task, so this starts a single
		// self-rescheduling loop after a 500 ms delay.
		handler.postDelayed(update_ui, 500);
		super.onProgressUpdate(values);
	}

	Runnable update_ui = new Runnable()
	{
		@Override
		public void run()
		{
			Context context = (Context) session.get("current_context");
			long completeSize = 0;
			long totalSize = 1;
			if (fdt != null)
			{
				completeSize = fdt.getDownloadSize();
				totalSize = fdt.getFileSize();
				if (0 == totalSize)
					totalSize = 1;
			}
			// Percent is truncated, e.g. 250 of 1000 bytes gives 25.0 and then 25; a total of 0 is
			// raised to 1 so it shows 0% instead of dividing by zero.
			int currentprogress = Double.valueOf(completeSize * 1.0 / totalSize * 100).intValue();
			// Each tick writes both sizes to the database, so the stored record tracks progress
			// while the download runs.
			record.setDownload_volume(completeSize);
			record.setVolume(totalSize);
			DownloadRecordHandler drh = new DownloadRecordHandler(context);
			drh.update(record);
			drh.close();
			if (bar != null)
				bar.setProgress(currentprogress);
			if (text != null)
				text.setText(currentprogress + "%");
			// The loop ends at 100% or once the thread reports it is stopped; otherwise it
			// schedules itself again.
			if (100 == currentprogress || fdt.isStop())
			{
				return;
			}
			else
			{
				handler.postDelayed(update_ui, 500);
			}
		}
	};

	public int getId()
	{
		return id;
	}

	/**
	 * Stops the download thread, detaches the progress views and removes any pending update_ui
	 * tick from the handler.
	 */
	public void stop()
	{
		if (fdt != null)
			fdt.stop();
		bar = null;
		text = null;
		handler.removeCallbacks(update_ui);
	}

	public void setBar(ProgressBar bar)
	{
		this.bar = bar;
	}

	public void setText(TextView text)
	{
		this.text = text;
	}

	/**
	 * Sends the purchase request synchronously on the calling thread and maps flags 0 to 5 to
	 * toasts; only flag 5 deducts the price from the session user's balance locally. A null reply
	 * shows a network toast, and exceptions are only printed.
	 */
	public void isBuySucceed(Context context, float price, int id)
	{
		try
		{
			JSONObject json = ResourceDao.queryBuyResource(id, 0);
			if (json != null)
			{
				int flag = json.getInt("flag");
				if (flag == 0)
				{
					// 未登录
					Toast.makeText(context, "您已掉线,请从新登陆……", Toast.LENGTH_SHORT).show();
				}
				else if (flag == 1)
				{
					Toast.makeText(context, "您购买的内容不存在或已下架……", Toast.LENGTH_SHORT).show();
				}
				else if (flag == 2)
				{
					Toast.makeText(context, "此内容免费，无需购买……", Toast.LENGTH_SHORT).show();
				}
				else if (flag == 3)
				{
					Toast.makeText(context, "您的余额不足，请充值后再购买……", Toast.LENGTH_SHORT).show();
				}
				else if (flag == 4)
				{
					Toast.makeText(context, "您已经购买过此内容或包含此内容的套餐……", Toast.LENGTH_SHORT).show();
				}
				else if (flag == 5)
				{
					Toast.makeText(context, "购买成功", Toast.LENGTH_SHORT).show();
					Users user = (Users) TorneniaSession.getSession().get("user");
					user.setBalance(user.getBalance() - price);
				}
			}
			else
			{
				Toast.makeText(context, "网络连接中断，请稍后再试……", Toast.LENGTH_SHORT).show();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Makes the downloaded file readable by other processes, opens the system package installer on
	 * it, then asks DownloadRecordHandler to delete the APK file for the outer task's record.
	 */
	class InstallAPK implements Runnable
	{
		Context context;
		String path;

		public InstallAPK(Context context, String path)
		{
			this.context = context;
			this.path = path;
		}

		@Override
		public void run()
		{
			String[] command;
			try
			{
				// Mode 644 gives the owner read/write and everyone else read, so the installer
				// process can open a file in app storage.
				command = new String[] { "chmod", "644", path };
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			// FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
			context.startActivity(intent);
			DownloadRecordHandler drh = new DownloadRecordHandler(context);
			drh.deleteApkFile(record);
			drh.close();
		}
	}
}
