/*
 * Keeps bitmaps in one shared in-memory LRU cache keyed by string, and converts bitmaps to and
 * from base64 PNG text that starts with a data-URI prefix. Callers reach the cache through
 * getInstance(). The cache itself is built only by the first addBitmapToMemoryCache call, so
 * lookups and removals made before that find nothing and return null or do nothing. Every method
 * catches and logs its own exceptions instead of throwing, so a failure shows up as a null result
 * or a skipped update.
 */
package com.orange.webcomsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	private final static String TAG = "BitmapUtils";
	/**
	 * Created by the first getInstance() call and returned by every later one.
	 */
	private static BitmapUtils sInstance;
	/**
	 * Null until the first add; both the cache budget and each entry's size are counted in
	 * kilobytes.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Written in front of the encoded text by bitmapToString and removed again by stringToBitmap.
	 */
	static String sPattern="data:image/png;base64,";
	
	private BitmapUtils()
	{
		
	}
	
	public static BitmapUtils getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new BitmapUtils();
		}
		Log.d(TAG,"BitmapUtils.getInstance[instance]="+sInstance.toString());
		
		return sInstance;
	}
	
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		try
		{
			if(mMemoryCache==null)
			{
				// Example: a 64 MB heap gives maxMemory 65536 KB and a cache size of 8192 KB, one
				// eighth of the heap.
				final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		        final int cacheSize = maxMemory / 8;
		        
		        Log.d(TAG,"BitmapUtils.createCache[maxMemory]="+maxMemory+"_[cacheSize]="+cacheSize);
		        
		        mMemoryCache =  new LruCache<String,Bitmap>(cacheSize)
		        {
		        	@Override
		        	protected int sizeOf(String key, Bitmap bitmap) 
		        	{
		        		// The cache size will be measured in kilobytes rather than
		                // number of items.
		        		return bitmap.getByteCount()/1024;
		            }
		        	
		        	@Override
					protected void entryRemoved(boolean evicted, String key,
							Bitmap oldValue, Bitmap newValue) {
						super.entryRemoved(evicted, key, oldValue, newValue);
						Log.d(TAG,"BitmapUtils.mMemoryCache.entryRemoved[key]="+key);
					}
		        };
			}
			
			// The cache is created above even when this check then rejects the input; a null
			// bitmap or a null or empty key is logged and nothing is stored.
			if (bitmap!=null && key!=null && !key.isEmpty()) {
				Log.d(TAG,"BitmapUtils.addBitmapToMemoryCache.[key]="+key);
				 
				if(getBitmapFromMemoryCache(key)!=null)
				{
					removeBitmapToMemoryCache(key);
				}
				mMemoryCache.put(key, bitmap);
			}
			else
			{
				if(bitmap==null)
				{
					Log.e(TAG,"BitmapUtils.removeBitmapToMemoryCache.[key]="+key+"_[error]=bitmap==null");
				}
				if(key==null || (key!=null && key.isEmpty()))
				{
					Log.e(TAG,"BitmapUtils.removeBitmapToMemoryCache.[key]="+key+"_[error]=key invalid");
				}
			}
		}catch(Exception ex){
			String stack = Log.getStackTraceString(ex);
			Log.e(TAG,"BitmapUtils.addBitmapToMemoryCache[key]="+key+"_[Exception]="+stack);
		}
	}
	public void removeBitmapToMemoryCache(String key) {
		try
		{
			if (mMemoryCache!=null && key!=null && !key.isEmpty()) {
				Log.d(TAG,"BitmapUtils.removeBitmapToMemoryCache.[key]="+key);
				
				mMemoryCache.remove(key);
			}
			else
			{
				if(mMemoryCache==null)
				{
					Log.e(TAG,"BitmapUtils.removeBitmapToMemoryCache.[key]="+key+"_[error]=mMemoryCache==null");
				}
				if(key==null || (key!=null && key.isEmpty()))
				{
					Log.e(TAG,"BitmapUtils.removeBitmapToMemoryCache.[key]="+key+"_[error]=key invalid");
				}
			}
		}catch(Exception ex){
			String stack = Log.getStackTraceString(ex);
			Log.e(TAG,"BitmapUtils.addBitmapToMemoryCache[key]="+key+"_[Exception]="+stack);
		}
	}
	/**
	 * Returns null when the key is null or empty, when the key is not cached, or when the cache
	 * has not been built yet.
	 */
	public Bitmap getBitmapFromMemoryCache(String key) {
		Bitmap res =null;
		try
		{
			if(mMemoryCache!=null && key!=null && !key.isEmpty()){
				Log.d(TAG,"BitmapUtils.getBitmapFromMemCache.[key]="+key);
				res=mMemoryCache.get(key);
			}
			else
			{
				if(mMemoryCache==null)
				{
					Log.e(TAG,"BitmapUtils.removeBitmapToMemoryCache.[key]="+key+"_[error]=mMemoryCache==null");
				}
				if(key==null || (key!=null && key.isEmpty()))
				{
					Log.e(TAG,"BitmapUtils.removeBitmapToMemoryCache.[key]="+key+"_[error]=key invalid");
				}
			}
		}catch(Exception ex){
			String stack = Log.getStackTraceString(ex);
			Log.e(TAG,"BitmapUtils.getBitmapFromMemCache[key]="+key+"_[Exception]="+stack);
		}
		return res;
	}
	
	/**
	 * PNG is lossless, so Android ignores the quality value of 90 here. Base64.DEFAULT inserts
	 * line breaks into long output. A null bitmap throws inside the try block, so the method
	 * returns null.
	 */
	public static String bitmapToString(Bitmap bitmap){
		String res = null;
		try
		{
			final int COMPRESSION_QUALITY = 90;
			ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, COMPRESSION_QUALITY, byteArrayBitmapStream);
			byte[] b = byteArrayBitmapStream.toByteArray();
			res = Base64.encodeToString(b, Base64.DEFAULT);
			res = sPattern + res;		
		}catch(Exception ex)
		{
			String stack = Log.getStackTraceString(ex);
			Log.e(TAG,"BitmapUtils.bitmapToSting[Exception]="+stack);
		}
		return res;
	}
	
	public static Bitmap stringToBitmap(String string){
		Bitmap res = null;
		try
		{
			if(string!=null){
				// The prefix is removed together with any text before it; input without the prefix
				// is decoded as plain base64. Invalid base64 throws, which is caught and gives
				// null, and bytes that are not an image make decodeByteArray return null.
				int index=string.indexOf(sPattern);
				if(index>=0)
				{
					string=string.substring(index+sPattern.length());
				}
				byte[] decodedString = Base64.decode(string, Base64.DEFAULT);
				res = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			}
		}catch(Exception ex)
		{
			String stack = Log.getStackTraceString(ex);
			Log.e(TAG,"BitmapUtils.StingToBitmap[Exception]="+stack);
		}
		return res;
	}
}
