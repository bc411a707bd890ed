/*
 * A process-wide singleton that caches images in memory: drawables and bitmaps from app resources
 * keyed by resource id, and bitmaps from web addresses keyed by address. getBitmap(ImageView,
 * String) looks first in memory, then in the on-disk cache through CacheHandler and FileHandler,
 * and finally downloads on an AsyncTask through HttpUtil, setting the view as soon as a bitmap is
 * available. Only httpBitmaps is wrapped for synchronization, because the background task writes
 * to it; the other maps are used from the calling thread. asyncTasks is only read here, through
 * isFinished and getAsyncTasks.
 */
package tornenia.edu.client.po;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tornenia.edu.client.dao.FileHandler;
import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.database.Cache;
import tornenia.edu.client.database.CacheHandler;

public class ImageResource {

	private static ImageResource imageResource;

	private ImageResource() {}
	
	/** 单例  */
	public static ImageResource getImageResource() {
		if (imageResource == null)
			imageResource = new ImageResource();

		return imageResource;
	}
	
	/** drawable */
	private Map<Integer, Drawable> drawableResource = new HashMap<Integer, Drawable>();
	
	/** bitmap */
	private Map<Integer, Bitmap> bitmapResource = new HashMap<Integer, Bitmap>();
	
	/** drawable成Str以图片地址为键*/
	private Map<String, Drawable> drawablestrres = new HashMap<String, Drawable>();

	/** 以http地址为参数  获取的bitmap */
	private Map<String, Bitmap> httpBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	/**
	 * Nothing in this class adds tasks; callers fill it through getAsyncTasks, and isFinished
	 * reports whether it is empty.
	 */
	private List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();
	
	/**
	 * Lazy cache: the first request per id loads from resources, and later ones return that same
	 * Drawable.
	 */
	public Drawable getDrawable(Resources res, int resId) {
		Drawable drawable = drawableResource.get(resId);
		
		if (drawable == null) {
			drawable = res.getDrawable(resId);
			drawableResource.put(resId, drawable);
		}
		return drawable;
	}
	
	/**
	 * Never loads anything: it returns what was cached under this key, or null on a miss.
	 */
	public Drawable getDrawableStr(Resources res, String resId) {
		Drawable drawable = drawablestrres.get(resId);
		
		if (drawable == null) {
			drawablestrres.put(resId, drawable);
		}
		return drawable;
	}
	
	/**
	 * Same lazy pattern as getDrawable, decoding the resource once per id.
	 */
	public Bitmap getBitmap(Resources res, int resId) {
		Bitmap bitmap = bitmapResource.get(resId);
		
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(res, resId);
			bitmapResource.put(resId, bitmap);
		}
		return bitmap;
	}
	
	
	/**
	 * 根据http地址获取bitmap
	 * 
	 * @param String picture 
	 * */
	public Bitmap getBitmap(String picture) {
		// Memory lookup only; returns null for an address not yet loaded.
		return httpBitmaps.get(picture);
	}
	
	/**
	 * 获取bitmap 
	 * <p>
	 * 如果内存缓存中没有，再从本地cache文件获取
	 * <br>如果都没有获取，则从网络请求获取【网络通信都放在异步线程里】 
	 * 
	 * @param ImageView iv, final String picture
	 * @return Bitmap
	 * */
	public Bitmap getBitmap(final ImageView iv, final String picture) {
		Bitmap bitmap = httpBitmaps.get(picture);
		
		if(bitmap == null) {
			// Second tier: the disk cache is consulted only after a memory miss.
			CacheHandler ch = new CacheHandler(iv.getContext());
			Cache cache = ch.queryByPicture(picture);
			
			if (cache != null) {
				InputStream in = new FileHandler(iv.getContext()).getFileStream(cache.getLocal());
				
				if(in != null) {
					bitmap = BitmapFactory.decodeStream(in);
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					iv.setImageBitmap(bitmap);
					httpBitmaps.put(picture, bitmap);
				} else {
					// If the cached file can't be opened, its cache row is deleted and cache is
					// reset to null so the download path below runs.
					ch.delete(cache);	
					cache = null;
				}
			}
			ch.close();
			
			
			// Download path; the method then returns null, and the view is set later in
			// onPostExecute.
			if(cache == null) {
				AsyncTask<Object,Object,Object> aTask = new AsyncTask<Object,Object,Object>() {

					// Initialized when the task is created, so a bitmap stored meanwhile by
					// another request skips the download.
					Bitmap bitmap = httpBitmaps.get(picture);
					
					@Override
					protected Object doInBackground(Object... params) {
						if(bitmap == null) {
							this.bitmap = HttpUtil.getHttpBitmap(picture, iv.getContext()); 
							ImageResource.this.addHttpBitmaps(picture, bitmap);
						}
						
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						// onPostExecute runs on the UI thread, which makes touching the ImageView
						// here allowed.
						if(bitmap != null) {
							iv.setImageBitmap(bitmap);
						}
						super.onPostExecute(result);
					}
				};
				aTask.execute();
			}
		} else {
			iv.setImageBitmap(bitmap);
		}
		
		// Non-null only when the image came from memory or disk; a downloaded image arrives later,
		// through the view.
		return bitmap;
	}
	
	
	/**
	 * 往httpBitmaps里添一组key-value
	 * 
	 * @param String picture, Bitmap bitmap 
	 * */
	public void addHttpBitmaps(String picture, Bitmap bitmap) {
		httpBitmaps.put(picture, bitmap);
	}
	
	/**
	 * 任务结束
	 * */
	public boolean isFinished() {
		return asyncTasks.size() == 0;
	}
	
	/**
	 * 任务列表
	 * */
	public List<AsyncTask> getAsyncTasks() {
		return asyncTasks;
	}
	
	
	/**
	 * 移除
	 * 
	 * @param  int resId
	 * */
	public void removeDrawable(int resId) {
		drawableResource.remove(resId);
	}
	
	public void removeDrawableStr(String resId) {
		drawablestrres.remove(resId);
	}
	
	/**
	 * 移除
	 * 
	 * @param  int resId
	 * */
	public void removeBitmap(int resId) {
		bitmapResource.remove(resId);
	}

	/**
	 * 移除
	 * 
	 * @param  String key
	 * */
	public void removeBitmap(String picture) {
		httpBitmaps.remove(picture);
	}
	
}
