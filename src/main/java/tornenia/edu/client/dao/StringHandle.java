/*
 * Static helpers for formatting numbers, prices, sizes, play times and dates, for splitting
 * delimited strings, for sizing a ListView to its items, and for checking free space on external
 * storage and in the data directory. Several methods return a sentinel instead of throwing: -1
 * bytes or a null path when external storage is not mounted. The two memory-condition methods read
 * free space from StatFs and subtract the space that DownloadRecordHandler reports as still needed
 * plus a fixed margin. They then compare the result with the requested size and return an int code
 * for the caller to branch on.
 */
package tornenia.edu.client.dao;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.database.DownloadRecordHandler;

public class StringHandle {

	static Comparator<Object> cpt=new Comparator<Object>(){
		
		@Override
		public int compare(Object source, Object temp) {
			
			int num=(int) ((Math.random()*3)-1);
			return num;
		}};
	
	/**
	 * Formats the current time with a 12-hour "hh" field, so 1 AM and 1 PM give the same digits,
	 * then appends a random 0–9999 without zero padding. The result is 14 digits followed by 1 to
	 * 4 more, so its length varies.
	 */
	public static String getcode(){
		
		String str=new String();
		Date nowTime=new Date();

		SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMddhhmmss");
		str=formatter.format(nowTime);

		int num=(int) (Math.random()*10000);
		
		return str+num;
	
	}
	
	
	/**
	 * Rounds to two decimals, then trims trailing zeros. For example, 3.0 becomes "3.00" and then
	 * "3", 3.5 becomes "3.50" and then "3.5", and 3.25 is left as "3.25".
	 */
	public static String getPrice(float price){
	
		String source=String.format("%.2f",price);
		
		if(source.endsWith(".00")||source.endsWith(".0")){
			
			source=source.substring(0, source.indexOf("."));
			
		}else if(source.contains(".")){
			
			if(source.endsWith("0")){
				source=source.substring(0, source.length()-1);
			}
		}
		
		return source;
	}
	
	/**
	 * Counts below 10000, including negatives, are printed as is. Larger counts are divided by
	 * 10000 and shown with two decimals and a "W" suffix, so 25000 becomes "2.50W".
	 */
	public static String getDownloadNum(int num){
		
		String source="";
		if(num<10000){
			source+=num;
		}else if(num>=10000){
			float tenThousands=(float)num/10000;
			source+=String.format("%.2f", tenThousands)+"W";
		}
		return source;
	}
	
	public static boolean testEmail(String email) {  
		String emailRegex = "^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$";  
		return email.matches(emailRegex);  
	}  
	
	/**
	 * Splits on single spaces and parses each token, so "1 2 3" gives [1,2,3]. A double space
	 * yields an empty token and Integer.parseInt throws NumberFormatException.
	 */
	public static int[] getFree(String free){
		
		String[] strs=free.split(" ");
		int[] is=new int[strs.length];
		for(int i=0;i<strs.length;i++){
			is[i]=Integer.parseInt(strs[i]);
		}
		return is;
	}
	
	/**
	 * Takes a byte count and picks the largest unit below the next power of 1024. For example,
	 * 1536 gives "1.5K". Values of 1 TiB or more match no branch and return null.
	 */
	public static String getVolume(long vol){
		
		float num=1;
		String size=null;
		if(vol<1024){
			
			size=String.valueOf(vol)+"B";
		
		}else if(vol<1024*1024){
		
			// Because num starts at 1, vol*num is computed as a float, so the division keeps its
			// fraction instead of truncating.
			num=vol*num/1024;
			size=String.format("%.1f", num)+"K";
		
		}else if(vol<1024*1024*1024){
			num=vol*num/(1024*1024);
			size=String.format("%.1f", num)+"M";
		
		}else if(vol<1024L*1024L*1024L*1024L){
			num=vol*num/(1024L*1024L*1024L);
			size=String.format("%.1f", num)+"G";
			
		}
		
		return size;
	}
	
	/**
	 * This overload treats the input as kilobytes: 512 gives "512K" and 2048 gives "2.0M". Values
	 * from 1024*1024*1024 up leave size null.
	 */
	public static String getVolume(int vol){
		
		float num=1;
		String size=null;
		
		if(vol<1024){
			
			size=String.valueOf(vol)+"K";
		
		}else if(vol<1024*1024){
		
			num=vol*num/1024;
			size=String.format("%.1f", num)+"M";
		
		}else if(vol<1024*1024*1024){
		
			num=vol*num/(1024*1024);
			size=String.format("%.1f", num)+"G";
			
		}
		
		return size;
	}
	
	/**
	 * Items are measured with a 0 (unspecified) spec, their heights are summed, and a divider is
	 * added between each pair of items. For example, 3 items of 50 px with a 2 px divider give 150
	 * + 2*2 = 154. The ListView must already have layout params, and a null adapter leaves it
	 * unchanged.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {        
        // 获取ListView对应的Adapter        
        ListAdapter listAdapter = listView.getAdapter();         
        if (listAdapter == null) {            
             return;        
        }         
        int totalHeight = 0;       
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目            
             View listItem = listAdapter.getView(i, null, listView);           
             listItem.measure(0, 0); // 计算子项View 的宽高           
             totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度        
        }         
        ViewGroup.LayoutParams params = listView.getLayoutParams();        
        params.height = totalHeight         
                      + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));        
        // listView.getDividerHeight()获取子项间分隔符占用的高度        
        // params.height最后得到整个ListView完整显示需要的高度         
        listView.setLayoutParams(params);
       
    }
	
	public static String formatDate(Date date){
		
		String str=new String();
		// "HH" is the 24-hour field, unlike the "hh" used in getcode.
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		str=formatter.format(date);
	
		return str;
	}
	

	
	/*
	 * 获取SDCard的剩余空间，SDCard不存在时返回-1
	 * 
	 * @return long
	 */
	public static long getSDCardAvailableBytes() {
		// Stays -1 when external storage is not mounted. Casting blockSize to long before
		// multiplying keeps the product from overflowing int.
		long availableBytes=-1;
		if (Environment.getExternalStorageState().equals(     
		     Environment.MEDIA_MOUNTED)) {
		File sdcardDir = Environment.getExternalStorageDirectory(); 
		StatFs sf = new StatFs(sdcardDir.getPath());         //获取单个数据块的大小(Byte)        
		int blockSize = sf.getBlockSize();
		// 获取可用数据块数          
		availableBytes = sf.getAvailableBlocks() * (long)blockSize;               
		}
		return availableBytes;
	}

	
	/*
	 * 获取RAMCard的剩余空间
	 * 
	 * @return long
	 */
	public static long getRAMCardAvailableBytes() {
		
		// Both factors are long, so the product of available blocks and block size is computed in
		// long.
		File path = Environment.getDataDirectory(); 
		StatFs statfs = new StatFs(path.getPath()); 
		long blocSize = statfs.getBlockSize();
		//获取可用资源块数量
		long availaBlock = statfs.getAvailableBlocks();
        return availaBlock*blocSize;
		
	}
	
	//随机排序
	public static void sortByRandom(List<Object> list ){
		
		// Shuffles in place, so the list must support set. The cpt comparator is not used here.
		Collections.shuffle(list);
	
	}
	
	//分割使用";"连接的字符串
	public static String[] getStringArray(String source){
		
		// String.split drops trailing empty strings, so "a;b;;" gives two elements.
		String[] strs=source.split(";");
	
		return strs;
	}
	
	
	/*
	 * 获取资源文件本地保存地址
	 * 
	 * @return String
	 */
	public static String getLocalAddress(Context context,DownloadRecord record){
		
		// Site 0 selects external storage, and the result is null if it is not mounted. Any other
		// site uses the app's files directory from getRAMAddress, which already ends in "/".
		String address=null;
		if(record.getSite()==0){
			if(Environment.getExternalStorageState()  
				    .equals(Environment.MEDIA_MOUNTED)) {
				    File sdcardDir = Environment.getExternalStorageDirectory();
				    address=sdcardDir.getPath()+"/tornenia/resource/"+record.getLocal();
			}
		}else{
			
			address=getRAMAddress(context)+"resource/"+record.getLocal();
		}
		
		return address;
	}
	
	
	/*
	 * 获取MemoryCondition
	 * 
	 * @return int
	 */
	public static int getMemoryCondition(Context context,int size){
		
		//0.SD卡不存在，RAM空间不足  1.SD卡不存在，RAM空间足够  2.SD卡空间不足，RAM空间足够  3.SD卡空间足够  4.SD卡与RAM空间均不足
		int flag=0;
		// Free space is converted to KB with sum/1024, and the reserved count is subtracted from
		// that KB figure. A margin of 1024*100 KB is kept on external storage and 1024*10 KB
		// internally. For example, 2097152 KB free with a count of 0 leaves 1994752 KB, so a size
		// of 500000 gives flag 3. Each DownloadRecordHandler is closed right after its single
		// query.
		long blocSize,availaBlock,sum,count;
		File path;
		StatFs statfs;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			//获取SD卡当前可用容量
			 path = Environment.getExternalStorageDirectory(); 
		     statfs = new StatFs(path.getPath()); 
			 blocSize = statfs.getBlockSize();
			 availaBlock = statfs.getAvailableBlocks();
			 sum=blocSize*availaBlock;
			//获取SD文件保留空间大小
			DownloadRecordHandler drh=new DownloadRecordHandler(context);
			count=drh.countSDNeed();
			drh.close();
			//使用剩余空间与剩余数据比较
			if((sum/1024-count -1024*100)<size){
				//SD卡无可用空间
				flag=2;
			}else{
				//SD卡有可用空间
				flag=3;
			}
			// Internal space is checked only when external storage is short. If internal space
			// suffices, the flag stays 2.
			if(2==flag){
				 path = Environment.getDataDirectory(); 
				 statfs = new StatFs(path.getPath()); 
				 blocSize = statfs.getBlockSize();
				 availaBlock = statfs.getAvailableBlocks();
			     sum=blocSize*availaBlock;
				//获取RAM文件保留空间大小
			     drh=new DownloadRecordHandler(context);
				count=drh.countRAMNeed();
				drh.close();
				//使用剩余空间与剩余数据比较
				if((sum/1024-count-1024*10)<size){
					//RAMCard无可用空间
					flag=4;
				}
			}
		}else{//SD不存在
			//获取RAM文件保留空间大小
			path = Environment.getDataDirectory(); 
		    statfs = new StatFs(path.getPath()); 
			blocSize = statfs.getBlockSize();
			availaBlock = statfs.getAvailableBlocks();
			sum=blocSize*availaBlock;
		    DownloadRecordHandler drh=new DownloadRecordHandler(context);
			count=drh.countRAMNeed();
			drh.close();
			//使用剩余空间与剩余数据比较
			if((sum/1024-count-1024*10)<size){
				//RAMCard无可用空间
				flag=0;
			}else{
				//RAMCard有可用空间
				flag=1;
			}
		}
		
		return flag;
	}
	
	
	/*
	 * 获取MemoryCondition--Apk
	 * 
	 * @return int
	 */
	public static int getMemoryConditionApk(Context context,int size){
		
		//1.SD卡不存在，RAM空间足够  2.SD卡空间足够  3.SD卡空间不足  4.SD卡不存在，RAM空间不足
		int flag=0;
		// Unlike getMemoryCondition, this works in bytes: the margin 1024*10*1024 is 10 MiB and
		// size is compared as bytes.
		long RAMsize=getRAMCardAvailableBytes();
		System.out.println("RAMsize-------------->"+RAMsize);
		long SDsize=getSDCardAvailableBytes();
		System.out.println("SDsize-------------->"+SDsize);
		// countSD stays -1 when getSDCardAvailableBytes reports no external storage, and it is
		// used only on the external-storage branch.
		long countRAM,countSD=-1;
		DownloadRecordHandler drh=new DownloadRecordHandler(context);
		countRAM=drh.countRAMNeed();
		System.out.println("countRAM-------------->"+countRAM);
		if(SDsize!=-1){
			countSD=drh.countSDNeed();
			System.out.println("countSD-------------->"+countSD);
		}
		drh.close();
		//RAM比较
		RAMsize=RAMsize-countRAM-1024*10*1024;
		System.out.println("sizeRAM-------------->"+RAMsize);
		// With external storage present, internal space is not consulted at all.
		if((SDsize==-1)&&(RAMsize>size)){
			//有RAM存在，可以安装
			flag=1;
			System.out.println("apk--------->2222222222");
		}else{
			//SD卡存在或RAM不足
			if(SDsize==-1){//SD卡不存在
				flag=4;
				System.out.println("apk--------->55555555");
			}else{//SD卡存在
				SDsize=SDsize-countSD-1024*10*1024;
				System.out.println("sizeSD-------------->"+SDsize);
				if(SDsize>size){//SD卡可以安装
					flag=2;
					System.out.println("apk--------->33333333333");
				}else if(SDsize<size){//SD卡空间不够
					flag=3;
					System.out.println("apk--------->444444444444");
					
				}
			}
		}
		System.out.println("flag-------------->"+flag);
		return flag;
	}
	
	
	/*
	 * 获取SD卡文件保存地址
	 * 
	 * @return String
	 */
	public static String getSDAddress(){
		
		// The path ends in "/" so callers can append file names directly. It is null when storage
		// is not mounted.
		String address=null;
		if(Environment.getExternalStorageState()  
			    .equals(Environment.MEDIA_MOUNTED)) {
			    File sdcardDir = Environment.getExternalStorageDirectory();
			    address=sdcardDir.getPath()+"/tornenia/";
		}
		return address;
	}
	
	/*
	 * 获取RAM文件保存地址
	 * 
	 * @return String
	 */
	public static String getRAMAddress(Context context){
		
		String address=null;
		
		address=context.getFilesDir()+"/"; 
		
		return address;
	}
	
	
	/**
	 * 获取播放时间
	 */
	
	public static String getTime(int time){
		// Converts milliseconds to HH:MM:SS by building the string from seconds leftward. For
		// example, 3725000 ms is 3725 s, which gives ":05", then 62 min gives ":02:05", then 1 h
		// gives "01:02:05". Hours do not wrap, so 100 hours prints as "100:…".
		int temp;
		String format_time="";
		time=time/1000;
		temp=time%60;
		if(temp>9){
			format_time=format_time+":"+temp;
		}else{
			format_time=format_time+":0"+temp;
		}
		time=time/60;
		temp=time%60;
		if(temp>9){
			format_time=":"+temp+format_time;
		}else{
			format_time=":0"+temp+format_time;
		}
		temp=time/60;
		if(temp>9){
			format_time=temp+format_time;
		}else{
			format_time="0"+temp+format_time;
		}
		
		return format_time;
	}
	
}
