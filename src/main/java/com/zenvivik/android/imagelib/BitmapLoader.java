/*
 * Decodes image files off the main thread, scaled down toward a requested size, and keeps the
 * results in a memory LRU cache keyed by file path. loadBitmap returns a cached bitmap at once, or
 * null; on a miss it queues a decode whose result goes back through a Handler to the listener and
 * is then stored in the cache. All callers share one instance, one cache and one worker thread.
 */
package com.zenvivik.android.imagelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载器，每次加载都会缓存到内存中
 *
 */
public class BitmapLoader {
	
	public interface OnBitmapLoadedListener{
		void onBitmapLoaded(Bitmap bitmap, String path);
	}
	
	private static BitmapLoader instance = new BitmapLoader();
	private ExecutorService executor;
	private LruCache<String, Bitmap> cache;
	
	private BitmapLoader(){
		// One worker thread, so decodes run one at a time in request order.
		executor = Executors.newFixedThreadPool(1);
		
		// Capacity and entry sizes are both in kilobytes; e.g. a 256 MB heap gives 262144 KB, so
		// the cache holds up to 32768 KB of bitmaps.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize8th = maxMemory / 8;
		cache = new LruCache<String, Bitmap>(cacheSize8th) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmapSize(key, bitmap);
			}

			protected int bitmapSize(String key, Bitmap bitmap) {
				// Bytes per row times rows, divided by 1024 to match the kilobyte capacity.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			};
		};
	}
	
	public static BitmapLoader getInstance(){
		return instance;
	}
	
	/**
	 * Must be called on a thread with a Looper, such as the main thread, because the no-argument
	 * Handler binds to the calling thread's Looper, and the listener runs there. On a cache hit no
	 * decode is queued and the listener is not called.
	 */
	public Bitmap loadBitmap(final String path, final Point size, final OnBitmapLoadedListener listener){
		
		Bitmap cached = getCached(path);
		
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				listener.onBitmapLoaded((Bitmap) msg.obj, path); 
			}
		};
		
		if(null == cached){
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// size is read when the decode runs, not when it was requested; a null size
					// gives 0 by 0, which turns scaling off.
					Bitmap bitmap = decodeSampled(path, size==null?0:size.x, size==null?0:size.y);
					
					// The listener is notified even when decoding failed and bitmap is null.
					Message msg = handler.obtainMessage();
					msg.obj = bitmap;
					handler.sendMessage(msg);
					
					// Requests for the same path made before the first decode finishes each decode
					// again; putCache keeps only the first result.
					putCache(path, bitmap);
				}
			});
		}
		
		return cached;
	}
	
	private void putCache(String key, Bitmap bitmap){
		if(getCached(key) == null && bitmap != null){
			cache.put(key, bitmap);
		}
	}
	
	private Bitmap getCached(String key){
		return cache.get(key);
	}
	
	private Bitmap decodeSampled(String file, int reqWidth, int reqHeight){
		System.out.println(file + "-" + reqWidth + "-" + reqHeight);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// This first pass only reads the image dimensions into opt, without allocating pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opt);
		
		// BitmapFactory rounds inSampleSize down to a power of two.
		opt.inSampleSize = calculateInSampleSize(opt, reqWidth, reqHeight);
		opt.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeFile(file, opt);
	}
	
	private int calculateInSampleSize(BitmapFactory.Options opt,
			int reqWidth, int reqHeight) {
		// 自行传入宽高时，进行相应计算，默认不压缩
		int inSampleSize = 1;
		// 当长宽都要压缩时
		if (reqWidth != 0 && reqHeight != 0) {
			int realWidth = opt.outWidth;
			int realHeight = opt.outHeight;
			// 根据实际宽高和所需宽高，得到压缩比。
			if (realWidth > reqWidth || realHeight > reqHeight) {
				// E.g. a 4000 by 3000 image requested at 200 by 200 gives ratios 20 and 15, so
				// inSampleSize is 15, which the decoder applies as 8 (500 by 375). Images already
				// within both bounds keep 1.
				int inSampleSizeWidth = Math.round((float) realWidth / (float) reqWidth);
				int inSampleSizeHeight = Math.round((float) realHeight / (float) reqHeight);
				// 在宽高压缩比中取小 保证宽高均 大于等于需要的宽高
				inSampleSize = inSampleSizeWidth >= inSampleSizeHeight ? inSampleSizeHeight : inSampleSizeWidth;
			}
		}
		return inSampleSize;
	}
	
}
