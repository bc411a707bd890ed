/*
 * Runs one queued resource download as an AsyncTask. The background step loads the local download
 * record by detail id, asks the server for the file's address, settles the storage folder and file
 * name, and then runs a FileDownloadThread until it returns. A single publishProgress call before
 * the transfer starts a UI-thread loop. Once a second, that loop polls the thread, writes
 * downloaded and total kilobytes to the database and refreshes the session's download lists.
 * onPostExecute turns the server flag or the thread's flag into a dialog or toast, then either
 * asks HttpService to restart the list or drops the head of the session's downloadList and
 * executes the next task.
 */
package tornenia.edu.client.dao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.database.Download;
import tornenia.edu.client.database.DownloadHandler;
import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.database.DownloadRecordHandler;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.HttpService;
import tornenia.edu.main.face.R;
import tornenia.edu.more.function.RegisterActivity;
import tornenia.edu.more.function.RegisterEnterActivity;

/**
 * onPostExecute treats index 0 of the session's downloadList as the task that just finished, so a
 * task should be executed only while it is at the head of that list.
 */
public class DownloadAsyncTask extends AsyncTask<Object, Object, Object> {
	/**
	 * Detail id used to load the DownloadRecord and query the address, and used again by the
	 * delete buttons to find the record.
	 */
	int id ;
	/**
	 * Holds the server's flag from the address query, or 8 when the query failed; onPostExecute
	 * branches on it together with the transfer thread's own flag.
	 */
	int flag; //下载错误的标志
	/**
	 * File name inside the download folder; when null or empty, doInBackground generates one and
	 * saves it in the record's local field.
	 */
	String savepath;
	BaseAdapter adapter;
	/**
	 * Stays null until doInBackground reaches the transfer, which is why stop(), the progress poll
	 * and the network branch test it.
	 */
	FileDownloadThread fdt = null; 
	/**
	 * Loaded in doInBackground and then updated in place both there and by the progress poll on
	 * the UI thread.
	 */
	DownloadRecord record;
	TorneniaSession session=TorneniaSession.getSession();
	Context context;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the task; the
	 * progress poll runs there.
	 */
	Handler handler;
	public DownloadAsyncTask(Context context, int id,String savepath){
		this.context=context;
		this.id=id;
		this.savepath=savepath;
		handler=new Handler();
	};
	@Override
	protected Object doInBackground(Object... object) {
		String path=null;
		DownloadRecordHandler drh= new DownloadRecordHandler(context);
		record= drh.queryRecordByDetailId(id);
		drh.close();
		// The record's register value picks the query's last argument: 0 sends 1 and 1 sends 0.
		int resgister=record.getDownload().getRegister();
		try {
			JSONObject json=ResourceDao.queryDetailResourceAddress(context.getResources().getString(R.string.message), id,1-resgister);
			
			// Flag 8 marks a network failure or an answer that cannot be read; onPostExecute then
			// asks the bound HttpService to restart the download list.
			if (json==null) {//网络出错
				flag=8;
				return null;
			}
			/*若非登录状态下资料成功返回时register为0，表示未登陆下的下载动作，需要更改数据库中该条下载的register值*/
			if(resgister==0){
				// Runs for any non-null answer, before the flag is read, so the record is marked
				// even when the server then refuses the download.
				DownloadHandler dh= new DownloadHandler(context);
				
					record.getDownload().setRegister(1);
					dh.update(record.getDownload());
				dh.close();
			}
			// Flags 0, 1 and 3 end the background step without a download; any other value is
			// taken as permission, and the message field holds the file's path relative to the
			// fixed upload prefix.
			flag=json.getInt("flag");
			if (flag==0 || 1==flag || 3==flag) {//未登入、收费内容或已下架，不能下载资源
				return null;
			}
			path=json.getString("message");
			path="http://downloads.example/upload/"+path;
			DownloadRecordHandler drh1= new DownloadRecordHandler(context);
			if (savepath==null||savepath.equals("")) {
				/*判断是否存在savepath，如果不存在，给它一个随机码作为文件名*/
				savepath=StringHandle.getcode()+path.substring(path.lastIndexOf(".", path.length()));
				record.setLocal(savepath);
				drh1.update(record);
			}
			drh1.close();
			
			
		} catch (JSONException e1) {//字符串与json相转化时异常
			// Raised when the answer lacks flag or message; it is treated like a network failure.
			e1.printStackTrace();
			flag=8;
			return null;
		} catch (IOException e1) { //网络或读写异常
			e1.printStackTrace();
			flag=8;
			return null;
		}
		
		System.out.println(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
		String dowloadDir="";
		//判断要保存在哪个空间里，如果有SD卡的情况，保存在SD卡中
		if (record.getSite()==0) {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				dowloadDir = StringHandle.getSDAddress()+"resource/";
			}else{
				dowloadDir=StringHandle.getRAMAddress(context)+"resource/";
				DownloadRecordHandler drh1= new DownloadRecordHandler(context);
				record.setSite(1);
				drh1.update(record);
				drh1.close();
			}
		}else{
			dowloadDir=StringHandle.getRAMAddress(context)+"resource/";
		}
		
		//创建下载目录
		File file = new File(dowloadDir);
		if(!file.exists()){
			file.mkdirs();
		}
		
		//创建下载文件
		File file1= new File(dowloadDir+savepath);
		if(!file1.exists())	
			try {
				file1.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		fdt = new FileDownloadThread(path,file1);
		// publishProgress is called once, before the transfer, only to start the polling loop;
		// run() is then called directly, so doInBackground does not return until the transfer
		// ends.
		publishProgress();
		fdt.run();
		
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// Dialogs and toasts use the context stored in the session under current_context, not the
		// constructor's, and the button handlers capture this local.
		final Context context=(Context)session.get("current_context");
		
		// The register and login buttons each start their activity with isfinish set to 1 in the
		// extras; the cancel button only closes the dialog.
		if (flag==0) {//未登入不能下载资源
			/**
			 * 弹出对话框提醒登录或注册
			 */
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
			String message;
			// Without a record the message omits the resource name and lesson number.
			if (record!=null) {
				message="\u4e0b\u8f7d "+record.getDownload().getResourcename()+" \u7b2c"+record.getNum()+"\u8bfe \u9700\u8981\u767b\u5f55\uff0c\u8bf7\u767b\u5f55\u540e\u5230\u4e0b\u8f7d\u7ba1\u7406\u4e2d\u7ee7\u7eed\u4e0b\u8f7d\u3002";
			}else{
				message="\u4e0b\u8f7d\u6b64\u8bfe\u4ef6\u9700\u8981\u767b\u5f55\uff0c\u8bf7\u767b\u5f55\u540e\u7ee7\u7eed\u4e0b\u8f7d\u3002";
			}
			builder.setTitle("\u4e0b\u8f7d\u63d0\u793a")
				.setMessage(message)
				.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}})
				.setNeutralButton("\u6ce8\u518c", new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int whichButton) {   
                    	 Intent intent =new Intent();
         				 intent.setClass(context, RegisterActivity.class);
         				 Bundle bundle=new Bundle();
         				 bundle.putInt("isfinish", 1);
         				 intent.putExtras(bundle);
         				context.startActivity(intent);
                    	}}
                )  
                .setPositiveButton("\u767b\u5f55",new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int whichButton) {   
                    	 Intent intent =new Intent();
        				 intent.setClass(context, RegisterEnterActivity.class);
        				 Bundle bundle=new Bundle();
        				 bundle.putInt("isfinish", 1);
        				 intent.putExtras(bundle);
        				context.startActivity(intent);
                    }}  
                ).create().show();
		} else  if (1==flag) {//收费内容
			/*
			 * 弹出对话框，提示立即购买或删除此下载记录
			 */
			AlertDialog.Builder builder =new AlertDialog.Builder(context);
			String message;
			if (record!=null) {
				message="\u4e0b\u8f7d \u300a"+record.getDownload().getResourcename()+"\u300b\u7b2c"+record.getNum()+"\u8bfe\u9700\u8981\u8d2d\u4e70\uff0c\u60a8\u5c1a\u672a\u8d2d\u4e70\u6216\u8ba2\u5355\u5df2\u8fc7\u671f\uff0c\u5220\u9664\u6b64\u4e0b\u8f7d\u8bb0\u5f55\uff0c\u8fd8\u662f\u7acb\u5373\u8d2d\u4e70\u518d\u7ee7\u7eed\u4e0b\u8f7d\uff1f";
			}else{
				message="\u4e0b\u8f7d\u6b64\u8bfe\u4ef6\u9700\u8981\u8d2d\u4e70\uff0c\u60a8\u5c1a\u672a\u8d2d\u4e70\u6216\u8ba2\u5355\u5df2\u8fc7\u671f\uff0c\u5220\u9664\u6b64\u4e0b\u8f7d\u8bb0\u5f55\uff0c\u8fd8\u662f\u7acb\u5373\u8d2d\u4e70\u518d\u7ee7\u7eed\u4e0b\u8f7d\uff1f";
			}
			builder.setTitle("\u4e0b\u8f7d\u63d0\u793a")
				.setMessage(message)
				.setPositiveButton("\u7acb\u5373\u8d2d\u4e70", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Connectivity is checked first; the confirmation dialog shows the price
						// formatted by StringHandle.getPrice, and confirming calls isBuySucceed
						// with the record's price and resource id.
						if(!HttpUtil.isNetworkConnected(context)){
							Toast.makeText(context, "\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u2026\u2026", Toast.LENGTH_SHORT).show();
						}else{
							new AlertDialog.Builder(context).setTitle("\u8d2d\u4e70\u63d0\u793a").setMessage("\u60a8\u786e\u5b9a\u8981\u8d2d\u4e70\u8bfe\u4ef6 "+record.getDownload().getResourcename()+" \u5417\uff1f\uff08\u9700\u8981\u82b1\u8d39 "+StringHandle.getPrice(record.getDownload().getPrice())+" \u5143\uff09").setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setPositiveButton("\u786e\u5b9a",new DialogInterface.OnClickListener() {  
			                    public void onClick(DialogInterface dialog, int whichButton) {   
			                    	isBuySucceed(context,record.getDownload().getPrice(),record.getDownload().getResource());
			                    }}  
			                ).create().show();
						}
					}
				})
				.setNegativeButton("\u5220\u9664", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the record found again by id, then empties the session's
						// downloads list in place and refills it from the database, so views
						// holding that same list object see the change.
						DownloadRecordHandler handler=new DownloadRecordHandler(context);
						DownloadRecord ru=handler.queryRecordByDetailId(id);
						handler.delete(ru);
						handler.close();
						if (session.get("downloads")!=null) {
							List<Download> downloads= (List<Download>) session.get("downloads");
							downloads.removeAll(downloads);
							DownloadHandler dh=new DownloadHandler(context);
							downloads.addAll(dh.queryDownloading());
							dh.close();
						}
						dialog.dismiss();
						/**
						 * 用flag标记此下载任务已删除
						 */
						flag=3;
					}
				}).create().show();
		}else if (3==flag) {//已下架
			AlertDialog.Builder builder =new AlertDialog.Builder(context);
			String message;
			if (record!=null) {
				message="\u8d44\u6e90\u300a"+record.getDownload().getResourcename()+"\u300b\u7b2c"+record.getNum()+"\u8bfe\u5df2\u4e0b\u67b6\u6216\u5df2\u8fc7\u671f\uff0c\u4e0d\u80fd\u7ee7\u7eed\u4e0b\u8f7d\uff0c\u7cfb\u7edf\u5c06\u5220\u9664\u6b64\u4e0b\u8f7d\u4e34\u65f6\u6587\u4ef6\u2026\u2026";
			}else{
				message="\u6b63\u5728\u4e0b\u8f7d\u7684\u8d44\u6e90\u5df2\u4e0b\u67b6\u6216\u5df2\u8fc7\u671f\uff0c\u4e0d\u80fd\u7ee7\u7eed\u4e0b\u8f7d\uff0c\u7cfb\u7edf\u5c06\u5220\u9664\u6b64\u4e0b\u8f7d\u4e34\u65f6\u6587\u4ef6\u2026\u2026";
			}
			builder.setTitle("\u4e0b\u8f7d\u63d0\u793a")
				.setMessage(message)
				.setNegativeButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/*
						 * 删除此下载记录
						 */
						DownloadRecordHandler handler=new DownloadRecordHandler(context);
						DownloadRecord ru=handler.queryRecordByDetailId(id);
						handler.delete(ru);
						handler.close();
						dialog.dismiss();
					}
				}).create().show();
		}else if(8==flag || (fdt!=null && 3==fdt.getFlag())){ //网络原因使服务器与客户端中断链接
			String tip="\u60a8\u7684\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u4e0b\u8f7d\u7ec8\u6b62\uff0c\u7a0d\u5c06\u4f1a\u91cd\u65b0\u542f\u52a8\u4e0b\u8f7d\u2026\u2026";
			Toast.makeText(context, tip, Toast.LENGTH_LONG).show();
		}else if (1==fdt.getFlag()) {//手机sd卡问题	
			String tip="";
			if (record.getSite()==0) {
				if (record!=null) {
					tip=record.getDownload().getResourcename()+" \u7b2c"+record.getNum()+"\u8bfe\u4e0b\u8f7d\u7ec8\u6b62\uff0c\u8bf7\u68c0\u67e5SD\u5361\u540e\u518d\u542f\u52a8\u4e0b\u8f7d\u4efb\u52a1\u3002";
				}else{
					tip="\u6709\u6587\u4ef6\u4e0b\u8f7d\u7ec8\u6b62\uff0c\u8bf7\u68c0\u67e5SD\u5361\u540e\u518d\u542f\u52a8\u4e0b\u8f7d\u4efb\u52a1\u3002";
				}
			}else{
				tip="\u4e0b\u8f7d\u53d1\u751f\u9519\u8bef\uff0c\u53ef\u80fd\u662f\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u5185\u5b58\u540e\u518d\u4e0b\u8f7d";
			}
			Toast.makeText(context,tip, Toast.LENGTH_LONG).show();
		}else if (2==fdt.getFlag()) {
			String tip=record.getDownload().getResourcename()+" \u7b2c"+record.getNum()+"\u8bfe\u4e0b\u8f7d\u7ec8\u6b62\uff0c\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u540e\u518d\u542f\u52a8\u4e0b\u8f7d\u4efb\u52a1\u3002";
			if (record!=null) {
				if (record.getSite()==0) {
					// Only when fewer than 1048576 available bytes are reported does the message
					// name the storage that is short of space; otherwise the generic text set
					// above is kept.
					if (StringHandle.getSDCardAvailableBytes()<1048576) {
						tip="SD\u5361\u7a7a\u95f4\u4e0d\u8db3"+record.getDownload().getResourcename()+" \u7b2c"+record.getNum()+"\u8bfe\u4e0b\u8f7d\u7ec8\u6b62\uff0c\u8bf7\u6e05\u7406\u540e\u518d\u542f\u52a8\u4e0b\u8f7d\u4efb\u52a1\u3002";
					}
				}else{
					if (StringHandle.getRAMCardAvailableBytes()<1048576) {
						tip="\u624b\u673a\u7a7a\u95f4\u4e0d\u8db3"+record.getDownload().getResourcename()+" \u7b2c"+record.getNum()+"\u8bfe\u4e0b\u8f7d\u7ec8\u6b62\uff0c\u8bf7\u6e05\u7406\u540e\u518d\u542f\u52a8\u4e0b\u8f7d\u4efb\u52a1\u3002";
					}
				}
			}
			Toast.makeText(context,tip, Toast.LENGTH_SHORT).show();
		}
		/**将此任务放进任务处列表的尾部，并下载下一个任务*/
		
		if (flag==0 && 1==flag) {/*将此任务以及下载完毕的任务放在任务列表的尾部*/
			List<DownloadAsyncTask> list=(List<DownloadAsyncTask>) session.get("downloadList");
			DownloadAsyncTask da = list.get(0);
			list.remove(da);
			list.add(da);
			if (list.size()>0) {
				try {
					list.get(0).execute();
				} catch (Exception e) {
				}
			}
		}
		
		else if (8==flag || (fdt!=null && 3==fdt.getFlag())) {
			if (session.get("http_binder")!=null) {
				HttpService.HttpBinder hb=(HttpService.HttpBinder) session.get("http_binder");
				hb.startDownloadList();
			}
		}
		else{/*将已下载完毕的任务清除出任务处列表*/
			// Removes index 0, taken to be this task, and executes the new head; AsyncTask.execute
			// throws for a task that already ran or is running, and that exception is swallowed
			// here.
			List<DownloadAsyncTask> list=(List<DownloadAsyncTask>) session.get("downloadList");
			list.remove(0);
			if (list.size()>0) {
				try {
					list.get(0).execute();
				} catch (Exception e) {
				}
			}
		}
		System.out.println("flag:"+flag);
		// Refreshes any attached list view after the queue and database changes above.
		if(adapter!=null)
			this.adapter.notifyDataSetChanged();
		super.onPostExecute(result);
	}
			  
	@Override
	protected void onProgressUpdate(Object... values) {
		/**
		 * 更新过程
		 */
		handler.postDelayed(new Runnable() {
			// The runnable keeps progress between ticks and reschedules itself, so one
			// publishProgress call drives the whole polling loop.
			int progress=0;
			@Override
			public void run() {
				long downloadedSize=0;
				long fileSize=1;
				if (fdt!=null) {
					downloadedSize=fdt.getDownloadSize();
					fileSize=fdt.getFileSize();
					// A reported size of 0 is replaced by 1 so the ratio below stays finite.
					if (0==fileSize) {
						fileSize=1;
					}
				}
				
				// Example: 512000 of 1024000 bytes gives 0.5 * 100 = 50.
				progress=Double.valueOf(downloadedSize*1.0/fileSize*100).intValue();
				if (0!=downloadedSize && record!=null) {
					DownloadRecordHandler drh=new DownloadRecordHandler(context);
					// Sizes are stored in kilobytes by integer division, so 512000 bytes is saved
					// as 500.
					record.setDownload_volume(downloadedSize/1024);
					record.setVolume(fileSize/1024);
					drh.update(record);
					drh.close();
				}
				if (session.get("downloads")!=null) {
					List<Download> downloads= (List<Download>) session.get("downloads");
					// Emptied in place and refilled from the database so views sharing this list
					// object stay current.
					downloads.removeAll(downloads);
					DownloadHandler dh=new DownloadHandler(context);
					downloads.addAll(dh.queryDownloading());
					dh.close();
				}
				if (session.get("downloaded")!=null) {
					List<Download> downloaded=(List<Download>) session.get("downloaded");
					downloaded.removeAll(downloaded);
					DownloadHandler dh=new DownloadHandler(context);
					downloaded.addAll(dh.queryDownloaded());
					dh.close();
				}
				if(adapter!=null)
					adapter.notifyDataSetChanged();
				// Polling stops when fdt is null, reports stop, or progress is exactly 100;
				// otherwise it runs again one second later.
				if (fdt!=null && !fdt.isStop() && 100!=progress) {
					handler.postDelayed(this,1000);
				}
					
			}
		}, 1000);
		
		super.onProgressUpdate(values);
	
	}
	
	
	public int getId(){
		return id;
	}
	
	/**
	 * Optional; when set, it is notified after each poll and at the end of onPostExecute.
	 */
	public void setAdapter(BaseAdapter adapter){
		this.adapter=adapter;
	}
	public BaseAdapter getAdapter(){
		return adapter;
	}
	/**
	 * Does nothing before doInBackground has created the transfer thread.
	 */
	public void stop(){
		if (fdt!=null) 
			fdt.stop();
	}
	/**
	 * 购买资源：价格（price）与资源id
	 */
	public void isBuySucceed(Context context,float price,int resource){
		JSONObject json= null;
		try {
			json = ResourceDao.queryBuyResource(resource, 0);
			if (json!=null) {
				int flag = json.getInt("flag");
				if (flag==0) {
					Toast.makeText(context, "\u60a8\u5df2\u6389\u7ebf,\u8bf7\u4ece\u65b0\u767b\u9646\u2026\u2026", Toast.LENGTH_SHORT).show();
				} else if (flag==1) {
					Toast.makeText(context, "\u60a8\u8d2d\u4e70\u7684\u5185\u5bb9\u4e0d\u5b58\u5728\u6216\u5df2\u4e0b\u67b6\u2026\u2026", Toast.LENGTH_SHORT).show();
				} else if (flag==2) {
					Toast.makeText(context, "\u6b64\u5185\u5bb9\u514d\u8d39\uff0c\u65e0\u9700\u8d2d\u4e70\u2026\u2026", Toast.LENGTH_SHORT).show();
				} else if (flag==3) {
					Toast.makeText(context, "\u60a8\u7684\u4f59\u989d\u4e0d\u8db3\uff0c\u8bf7\u5145\u503c\u540e\u518d\u8d2d\u4e70\u2026\u2026", Toast.LENGTH_SHORT).show();
				} else if (flag==4) {
					Toast.makeText(context,"\u60a8\u5df2\u7ecf\u8d2d\u4e70\u8fc7\u6b64\u5185\u5bb9\u6216\u5305\u542b\u6b64\u5185\u5bb9\u7684\u5957\u9910\u2026\u2026", Toast.LENGTH_SHORT).show();
				} else if (flag==5) {
					Toast.makeText(context, "\u8d2d\u4e70\u6210\u529f", Toast.LENGTH_SHORT).show();
					/*
					 * 余额变化
					 */
					Users user = (Users) TorneniaSession.getSession().get("user");
					// The session user's balance is lowered locally by the price, e.g. 10.0 minus
					// 2.5 leaves 7.5.
					user.setBalance(user.getBalance()-price);
				}
			}else{//网络断线
				Toast.makeText(context, "\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u2026\u2026", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	};
	
	
}
