/*
 * Fetches content lists from a JSON web API through a Volley request queue, downloads thumbnail
 * images into a local cache directory, and can POST raw bytes over HttpURLConnection. One lazily
 * created instance holds the queue and a set of registered listeners. Each list method first tells
 * every listener that loading started (progress 0), then queues a GET whose success or error
 * handler reports the result to every listener with progress 100. The thumbnail download is a
 * blocking call, apart from the queue, and writes each file under a name taken from the MD5 of its
 * URL.
 */
package com.cyvelix.moment.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyvelix.moment.MyApplication;
import com.cyvelix.moment.bean.CartoonInfo;
import com.cyvelix.moment.bean.NewInfo;
import com.cyvelix.moment.bean.VideoClassifyInfo;
import com.cyvelix.moment.bean.VideoInfo;
import com.cyvelix.moment.util.MD5Util;
import com.cyvelix.moment.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpController
{
	private static String TAG = HttpController.class.getSimpleName();
	/**
	 * Listeners are stored as map keys; the value is only a placeholder, so registering the same
	 * listener twice still yields one entry and one callback per event.
	 */
	private ConcurrentHashMap<HttpListener, Object> mListenersMap = new ConcurrentHashMap<HttpListener, Object>();
	/**
	 * A live key-set view of the concurrent map, so the callback loops see adds and removes
	 * without copying, and changing listeners during a callback does not throw
	 * ConcurrentModificationException.
	 */
	private Set<HttpListener> mListeners = null;
	private Context mContext = null;
	private RequestQueue mRequestQueue = null;
	
	private static HttpController mInstance = null;
	/**
	 * Creates the instance on first call and returns that same object afterwards.
	 */
	public static HttpController getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new HttpController();
		}
		return mInstance;
	}
	
	private HttpController()
	{
		mListeners = mListenersMap.keySet();
		// The application context is used, so the request queue does not hold on to any single
		// screen.
		mContext = MyApplication.getInstance();
		mRequestQueue = Volley.newRequestQueue(mContext);
	}
	
	public void addListener(HttpListener l)
	{
		mListenersMap.put(l, this);
	}
	
	public void removeListener(HttpListener l)
	{
		mListenersMap.remove(l);
	}
	
	/**
	 * Callers append a method name and query parameters directly, so the returned base must end
	 * where the method name begins.
	 */
	private String getApiUrl()
	{
		// The system property "moment.api.url" points the app at another server, such as the
		// stand-in of stubs/ on this machine.
		return System.getProperty("moment.api.url", "http://api.video-feed.example/api.asp?m=");
	}
	
	//下载缩略图到本地缓存，最多尝试3次
	public boolean downloadThumbnail(String downloadUrl)
	{
		boolean ret = false;
		
		// Returns false without trying when the network is down or the URL is null or empty.
		if(!NetworkStatus.getInstance().isConnected() || (downloadUrl == null) || (downloadUrl.length() == 0))
		{
			return ret;
		}
		
		Log.d(TAG, "downloadThumbnail:" + "downloadUrl = " + downloadUrl);
		
		int downloadTime = 0;
		// The post-increment test passes for 0, 1 and 2, so the body runs at most three times; a
		// successful copy breaks out early.
		while(downloadTime++ < 3)
		{
			File f = null;
			FileOutputStream fOut = null;
			HttpURLConnection httpConn = null;
			InputStream inputStream = null;
			try
			{
				String destDir = MyApplication.getInstance().getImageCacheDir();
				// The cache name is the MD5 of the URL as given, before escaping, so the same URL
				// always maps to the same cache file.
				String destFile = destDir + File.separator + MD5Util.getMD5(downloadUrl);
				
				File destDirFile = new File(destDir);
				if(!destDirFile.exists())
				{
					destDirFile.mkdirs();
				}
				
				f = new File(destFile);
				// Any earlier file at that path is removed first, so a failed attempt cannot leave
				// an old or partial image behind.
				Util.deleteFile(f);
				
				//转义URL中的%和空格
				String tempDownloadUrl = downloadUrl.replaceAll("%", "%25");
				// Percent signs are escaped before spaces; in the other order the "%" of each
				// "%20" would become "%25". For example "a b%" becomes "a b%25" and then
				// "a%20b%25".
				tempDownloadUrl = tempDownloadUrl.replaceAll(" ", "%20");
				
				URL url = new URL(tempDownloadUrl);
				httpConn = (HttpURLConnection)url.openConnection();
				// For an error status this call throws an IOException, which sends control to the
				// catch block and on to the next attempt.
				inputStream = httpConn.getInputStream();
				
				fOut = new FileOutputStream(f);
				byte[] temp = new byte[4096];
				int len;
				while((len = inputStream.read(temp)) != -1)
				{
					fOut.write(temp, 0, len);
				}
				fOut.flush();
				
				// Set only after the whole body is written and flushed.
				ret = true;
				break;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				Util.deleteFile(f);
				// A busy-device failure on opening the file marks the SD card unavailable in the
				// application object; the loop still goes on to its remaining attempts.
				if(e instanceof FileNotFoundException && e.getMessage().contains("open failed: EBUSY (Device or resource busy)"))
				{
					MyApplication.getInstance().setSdcardAvailable(false);
				}
			}
			finally 
			{
				// Streams are closed and the connection dropped on every attempt, whether it
				// worked or not, before the loop tries again or returns.
				try
				{
					if(fOut != null)
					{
						fOut.close();
					}
					if(inputStream != null)
					{
						inputStream.close();
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				if(httpConn != null)
				{
					httpConn.disconnect();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Every callback has an empty body, so a subclass overrides only the lists it cares about.
	 * Progress is 0 with a null list when loading starts, and 100 when it ends, with result true
	 * and a list only on success.
	 */
	public abstract static class HttpListener
	{
		public void getCartoonListCallBack(ArrayList<CartoonInfo> cartoonInfoArray, int psProgress, boolean result){};
		public void getNewListCallBack(ArrayList<NewInfo> newInfoArray, int psProgress, boolean result){};
		public void getVideoClassifyListCallBack(ArrayList<VideoClassifyInfo> videoClassifyInfoArray, int psProgress, boolean result){};
		public void getVideoListCallBack(ArrayList<VideoInfo> videoInfoArray, int psProgress, boolean result){};
		public void getHotVideoListCallBack(ArrayList<VideoInfo> videoInfoArray, int psProgress, boolean result){};
	};
	
	//更新漫画列表
	public void getCartoonList(long startId)
	{
		// This start notice runs at once on the caller's thread, before the request is queued.
		getCartoonListCallBack(null, 0, false);
		
		// With startId 0 this builds the base plus "getCartoonList&lastId=0&pageSize=20"; the id
		// passed in acts as the paging cursor.
		String url = getApiUrl() + "getCartoonList&lastId=" + startId + "&pageSize=" + 20;
		StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{	
				if(response != null)
				{ 
					try
					{
						JSONObject jsonObj = new JSONObject(response);
						int rc =  jsonObj.getInt("state");
						// Only a "state" of 1 counts as success; any other value falls through to
						// the failure callback below.
						if(rc == 1)
						{ 
							final ArrayList<CartoonInfo> cartoonInfoArray = new ArrayList<CartoonInfo>();
							JSONArray array = jsonObj.getJSONArray("data");
					    	int size = array.length();
					    	for(int i=0; i<size; i++)
					    	{
					    		JSONObject obj = array.getJSONObject(i);
					    		CartoonInfo cartoonInfo = CartoonInfo.parse(obj);
					    		// Entries whose parse returns null are dropped, so the list can be
					    		// shorter than the "data" array, and even empty.
					    		if(cartoonInfo != null)
					    		{
					    			cartoonInfoArray.add(cartoonInfo);
					    		}
					    	}
							
							getCartoonListCallBack(cartoonInfoArray, 100, true);
							return;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// Reached for a null body, a state other than 1, or any JSON exception, so
				// listeners always get a final progress-100 call.
				getCartoonListCallBack(null, 100, false);
			}
		},new Response.ErrorListener() 
		{
	        @Override
	        public void onErrorResponse(VolleyError error) 
	        {
	        	// Network and HTTP errors from Volley end in the same failure callback as bad
	        	// JSON.
	        	getCartoonListCallBack(null, 100, false);
	        }
	    });
		// Volley runs the request off the caller's thread and delivers onResponse or
		// onErrorResponse later on the main thread.
		mRequestQueue.add(stringRequest);  
	}
	private void getCartoonListCallBack(ArrayList<CartoonInfo> cartoonInfoArray, int psProgress, boolean result)
	{
		// Every registered listener gets the same list object.
		for(HttpListener l : mListeners)
		{
			l.getCartoonListCallBack(cartoonInfoArray, psProgress, result);
		}
	}
	//更新最新列表
	public void getNewList(long startId)
	{
		// Follows the same start, parse and report steps as the cartoon list, with NewInfo
		// entries.
		getNewListCallBack(null, 0, false);
		
		String url = getApiUrl() + "getNewList&lastId=" + startId + "&pageSize=" + 20;
		StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{	
				if(response != null)
				{ 
					try
					{
						JSONObject jsonObj = new JSONObject(response);
						int rc =  jsonObj.getInt("state");
						if(rc == 1)
						{ 
							final ArrayList<NewInfo> newInfoArray = new ArrayList<NewInfo>();
							JSONArray array = jsonObj.getJSONArray("data");
					    	int size = array.length();
					    	for(int i=0; i<size; i++)
					    	{
					    		JSONObject obj = array.getJSONObject(i);
					    		NewInfo newInfo = NewInfo.parse(obj);
					    		if(newInfo != null)
					    		{
					    			newInfoArray.add(newInfo);
					    		}
					    	}
							
							getNewListCallBack(newInfoArray, 100, true);
							return;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				getNewListCallBack(null, 100, false);
			}
		},new Response.ErrorListener() 
		{
	        @Override
	        public void onErrorResponse(VolleyError error) 
	        {
	        	getNewListCallBack(null, 100, false);
	        }
	    });
		mRequestQueue.add(stringRequest);  
	}
	private void getNewListCallBack(ArrayList<NewInfo> newInfoArray, int psProgress, boolean result)
	{
		for(HttpListener l : mListeners)
		{
			l.getNewListCallBack(newInfoArray, psProgress, result);
		}
	}
	
	//更新视频分类列表
	public void getVideoClassifyList()
	{
		getVideoClassifyListCallBack(null, 0, false);
		
		// This list has no cursor or page size, so each call asks for the whole classification
		// list.
		String url = getApiUrl() + "getVideoClassifyList";
		StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{	
				if(response != null)
				{ 
					try
					{
						JSONObject jsonObj = new JSONObject(response);
						int rc =  jsonObj.getInt("state");
						if(rc == 1)
						{ 
							final ArrayList<VideoClassifyInfo> videoClassifyInfos = new ArrayList<VideoClassifyInfo>();
							JSONArray array = jsonObj.getJSONArray("data");
					    	int size = array.length();
					    	for(int i=0; i<size; i++)
					    	{
					    		JSONObject obj = array.getJSONObject(i);
					    		VideoClassifyInfo videoClassifyInfo = VideoClassifyInfo.parse(obj);
					    		if(videoClassifyInfo != null)
					    		{
					    			videoClassifyInfos.add(videoClassifyInfo);
					    		}
					    	}
							
							getVideoClassifyListCallBack(videoClassifyInfos, 100, true);
							return;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				getVideoClassifyListCallBack(null, 100, false);
			}
		},new Response.ErrorListener() 
		{
	        @Override
	        public void onErrorResponse(VolleyError error) 
	        {
	        	getVideoClassifyListCallBack(null, 100, false);
	        }
	    });
		mRequestQueue.add(stringRequest);  
	}
	private void getVideoClassifyListCallBack(ArrayList<VideoClassifyInfo> videoClassifyInfoArray, int psProgress, boolean result)
	{
		for(HttpListener l : mListeners)
		{
			l.getVideoClassifyListCallBack(videoClassifyInfoArray, psProgress, result);
		}
	}
	
	//更新视频列表
	public void getVideoList(long sortId, long startId)
	{
		getVideoListCallBack(null, 0, false);
		
		// With sortId 3 and startId 0 the query is "getVideoList&sortId=3&lastId=0&pageSize=20".
		String url = getApiUrl() + "getVideoList&sortId=" + sortId + "&lastId=" + startId + "&pageSize=" + 20;
		StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{	
				if(response != null)
				{ 
					try
					{
						JSONObject jsonObj = new JSONObject(response);
						int rc =  jsonObj.getInt("state");
						if(rc == 1)
						{ 
							final ArrayList<VideoInfo> videoInfos = new ArrayList<VideoInfo>();
							JSONArray array = jsonObj.getJSONArray("data");
					    	int size = array.length();
					    	for(int i=0; i<size; i++)
					    	{
					    		JSONObject obj = array.getJSONObject(i);
					    		VideoInfo videoInfo = VideoInfo.parse(obj);
					    		if(videoInfo != null)
					    		{
					    			videoInfos.add(videoInfo);
					    		}
					    	}
					    	
					    	getVideoListCallBack(videoInfos, 100, true);
							return;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				getVideoListCallBack(null, 100, false);
			}
		},new Response.ErrorListener() 
		{
	        @Override
	        public void onErrorResponse(VolleyError error) 
	        {
	        	getVideoListCallBack(null, 100, false);
	        }
	    });
		mRequestQueue.add(stringRequest);  
	}
	private void getVideoListCallBack(ArrayList<VideoInfo> videoInfoArray, int psProgress, boolean result)
	{
		for(HttpListener l : mListeners)
		{
			l.getVideoListCallBack(videoInfoArray, psProgress, result);
		}
	}
	
	/**
	 * Same paging as the other lists; its entries parse as VideoInfo, as in getVideoList, but they
	 * are reported through the separate hot-list callback.
	 */
	public void getHotVideoList(long startId)
	{
		getHotVideoListCallBack(null, 0, false);
		
		String url = getApiUrl() + "getHotVideoList&lastId=" + startId + "&pageSize=" + 20;
		StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{	
				if(response != null)
				{ 
					try
					{
						JSONObject jsonObj = new JSONObject(response);
						int rc =  jsonObj.getInt("state");
						if(rc == 1)
						{ 
							final ArrayList<VideoInfo> videoInfos = new ArrayList<VideoInfo>();
							JSONArray array = jsonObj.getJSONArray("data");
					    	int size = array.length();
					    	for(int i=0; i<size; i++)
					    	{
					    		JSONObject obj = array.getJSONObject(i);
					    		VideoInfo videoInfo = VideoInfo.parse(obj);
					    		if(videoInfo != null)
					    		{
					    			videoInfos.add(videoInfo);
					    		}
					    	}
					    	
					    	getHotVideoListCallBack(videoInfos, 100, true);
							return;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				getHotVideoListCallBack(null, 100, false);
			}
		},new Response.ErrorListener() 
		{
	        @Override
	        public void onErrorResponse(VolleyError error) 
	        {
	        	getHotVideoListCallBack(null, 100, false);
	        }
	    });
		mRequestQueue.add(stringRequest);  
	}
	private void getHotVideoListCallBack(ArrayList<VideoInfo> videoInfoArray, int psProgress, boolean result)
	{
		for(HttpListener l : mListeners)
		{
			l.getHotVideoListCallBack(videoInfoArray, psProgress, result);
		}
	}
	
	
	/**
	 * Sends the bytes from offset to the end of the array as the POST body and returns the
	 * response text, or null.
	 */
	private String doPost(String url, byte[] byte_all, int offset)
	{
		String result = null;
		try
		{
			URL httpUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
			conn.setDoOutput(true);// 允许输出
			conn.setDoInput(true);
			conn.setUseCaches(false);// 不允许使用缓存
			conn.setRequestMethod("POST");// 请求方式
			// The length is the part of the array after the offset; with 10 bytes and offset 4, 6
			// bytes are declared and written.
			conn.setRequestProperty("Content-length", String.valueOf(byte_all.length - offset));
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			OutputStream outStream = conn.getOutputStream();
			outStream.write(byte_all, offset, byte_all.length - offset);
			outStream.close();
			// 判断是否响应成功
			int responseCode = conn.getResponseCode();
			// Only a 200 status reads a body; any other code leaves result null.
			if (HttpURLConnection.HTTP_OK == responseCode)
			{ // 获取响应的数据
				StringBuffer sb = new StringBuffer();
				// 使用流来接收响应内容
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = null;
				// readLine removes line breaks, so the lines of a multi-line response come back
				// joined with no separator.
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
				}
				br.close();
				result = sb.toString();
				Log.i(TAG, "doPost......result=" + result);
			}
		} catch (Exception e)
		{
			// Any failure, from a malformed URL to an I/O error, is logged and gives a null
			// result.
			Log.w(TAG, "doPost", e);
		}
		return result;
	}
}
