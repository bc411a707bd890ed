/*
 * Sets an ImageView's bitmap from the shared ImageResource. When the first lookup gives null, it
 * asks once more and sets that result even if it is null.
 */
package tornenia.edu.client.dao;

import android.graphics.Bitmap;
import android.widget.ImageView;

import tornenia.edu.client.po.ImageResource;

public class LoadPicture implements Runnable{
	static ImageResource ir = ImageResource.getImageResource();
	ImageView iv;
	String path;
	public LoadPicture(ImageView iv, String path) {
		this.iv = iv;
		this.path = path;
	}
	@Override
	public void run() {
		Bitmap b = ir.getBitmap(iv, path);
		if(b!=null){
			iv.setImageBitmap(b);
		}else{
			iv.setImageBitmap(ir.getBitmap(iv, path));
		}
	}
}
