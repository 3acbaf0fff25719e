/*
 * Wraps one shared OkHttpClient with an in-memory per-host cookie jar and offers GET and form POST
 * helpers. They return the raw Response, its body as a String, stream or reader, plus a
 * query-string parser and a downscaling image loader. The client is created lazily in getInstance,
 * so getClient returns null until getInstance has run once, and every instance method goes through
 * getClient. A GET failure other than IOException is logged and becomes a null response. The
 * String helpers turn that into "", while the stream helpers then fail and rethrow it as
 * ABSystemException.
 */
package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evrorex.service.exceptions.ABIOException;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.ProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClientHelper{

	/**
	 * The helper object exists from class load; only the client and cookie jar wait for the first
	 * getInstance call.
	 */
	private static HttpClientHelper instance = new HttpClientHelper();
	private static OkHttpClient httpClient; 
	private static CookieJar cookieJar; 
    public static final String defaultUserAgent = "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.17 Safari/537.36";
    public static final int KITKAT = 19;

    public static HttpClientHelper getInstance(){
    	if(httpClient==null)
    	{
            // Cookies are keyed by host alone and held only in memory. Each response replaces the
            // host's whole list instead of merging into it.
            cookieJar = new CookieJar() {
	            private final HashMap<String, List<Cookie>> cookieStore = new HashMap<String, List<Cookie>>();
	
	            public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
	                cookieStore.put(httpUrl.host(), list);
	            }
	
	            public List<Cookie> loadForRequest(HttpUrl httpUrl) {
	                List<Cookie> list = cookieStore.get(httpUrl.host());
	                return list != null ? list : new ArrayList<Cookie>();
	            }
            };
	    	// A 60 second connect timeout and 600 second read and write timeouts, so a slow
	    	// download can block its thread for up to ten minutes per stalled read.
	    	httpClient = new OkHttpClient.Builder()
	    	.connectTimeout(60, TimeUnit.SECONDS)
	    	.writeTimeout(600, TimeUnit.SECONDS) 
	    	.readTimeout(600, TimeUnit.SECONDS)
	    	.cookieJar(cookieJar)
	    	.build();
	    }
    	return instance;
    }
    public static void clearCookies(){
    	
    }
    public static OkHttpClient getClient(){
    	return httpClient;
    }
    /**
     * A null url is logged and yields null rather than an exception; only IOException is rethrown,
     * as ABIOException. The caller owns the returned Response and its body.
     */
    public Response getDataResponse(String urlString, CompactMap<String,String> params) throws ABSystemException
    {
		Response httpResponse = null;
		try{
			if(urlString==null){
				throw new Exception("Empty Url Request");
			}
			urlString = urlString.trim();
			if(params!=null && params.size()>0)
			{
				if(!urlString.endsWith("?"))
					urlString = urlString.trim()+(urlString.contains("?")?"&":"?");
				urlString = urlString + urlEncodeCompactMap(params);
			}
			Request request = new Request.Builder()
		    .url(urlString)
		    .addHeader("User-Agent", defaultUserAgent)
		    .addHeader("Accept-Encoding", "UTF-8")
		    .build();
			// execute is synchronous, so this must not run on the main thread.
			httpResponse = getClient().newCall(request).execute();
		}
		catch(IOException e)
		{
			Log.e(LogHelper.getLog(), "IO Exception getting String:" + e.getMessage()+ ":" + urlString);
			throw new ABIOException(e.getMessage(),e);
		}
		catch(Throwable t)
		{
			Log.e(LogHelper.getLog(), "Exception getting String:" + t.getMessage()+ ":" + urlString);
		}
		return httpResponse;
    }
    /**
     * Sends params as a form-encoded body in map order, skipping null values. Every exception is
     * logged and turned into a null return, so nothing is thrown to the caller.
     */
    public Response postDataResponse(String urlString, CompactMap<String,String> params)
    {
		Response httpResponse = null;
		try{
			if(urlString==null){
				throw new Exception("Empty Url Request");
			}
			urlString = urlString.trim();
	 		FormBody.Builder formBuilder = new FormBody.Builder();
			if(params!=null && params.size()>0)
			{
				for(int i = 0;i<params.size();i++){
					if(params.getValue(i)!=null)
						formBuilder.add(params.getKey(i), params.getValue(i));
				}
			}
			RequestBody formBody = formBuilder.build();
			Request request = new Request.Builder()
		    .url(urlString)
		    .addHeader("User-Agent", defaultUserAgent)
		    .addHeader("Accept-Encoding", "UTF-8")
		    .post(formBody)
		    .build();
			httpResponse = getClient().newCall(request).execute();
		}
		catch(Exception e)
		{
			Log.e(LogHelper.getLog(), "Exception getting String:" + e.getMessage()+ ":" + urlString);
		}
		return httpResponse;
    }

	public String getDataAsString(String urlString) throws ABSystemException
	{
		return getDataAsString(urlString, null);
	}
	
	/**
	 * HTTP status is not checked, so an error page's body is returned like any other. string()
	 * reads the whole body into memory and closes it.
	 */
	public String getDataAsString(String urlString, CompactMap<String,String> params) throws ABSystemException
	{
		String stringResponse = "";
		Response httpResponse = getDataResponse(urlString, params);
		if(httpResponse==null){
			return stringResponse;
		}
		try
		{
			stringResponse = httpResponse.body().string();
		}
		catch(IOException e)
		{
			Log.e(LogHelper.getLog(), "Exception getting String:" + e.getMessage()+ ":" + urlString);
		}
		return stringResponse; 
	}
	// Builds the query string in the map's own key order
	public String urlEncodeCompactMap(CompactMap<String,String> params)
	{
		String urlParams = "";
		for(int i = 0;i<params.size();i++)
		{
			// Both keys and values are encoded with ABUrlEncoder, and a map with no entries gives
			// "".
			String key = ABUrlEncoder.encode(params.getKey(i));
			String value = ABUrlEncoder.encode(params.getValue(i));
			if(i!=0)
			{
				urlParams += "&";
			}
			urlParams += key + "=" + value;
		}
		return urlParams;
	}
	public String getDataAsStringPost(String urlString, CompactMap<String,String> params) throws ABSystemException
	{
		String stringResponse="";
		try
		{
			Response httpResponse = postDataResponse(urlString, params);
			if(httpResponse==null)
				return stringResponse;
			stringResponse = httpResponse.body().string();
		}
		catch(Exception e)
		{
			Log.e(LogHelper.getLog(), "Exception getting String:" + e.getMessage()+ ":" + urlString);
		}
		return stringResponse; 
	}
	public void saveCookies()
	{
	}
	public void restoreCookies()
	{
	}
	/**
	 * Wraps the body stream together with its content length, which OkHttp reports as -1 when the
	 * server sends none. The caller must close the stream to release the connection.
	 */
	public ProgressInputStream getDataAsInputStream(String urlString, ProgressListener progressListener) throws ABSystemException
	{
		ProgressInputStream progressInputStream=null;
		try
		{
			Response httpResponse = getDataResponse(urlString, null);
			progressInputStream = new ProgressInputStream(httpResponse.body().byteStream(),httpResponse.body().contentLength(),progressListener);
		}
		catch(Exception e)
		{
			Log.e(LogHelper.getLog(), "Exception getting InputStream:" + e.getMessage()+ ":" + urlString);
			throw new ABSystemException(e.getMessage(),e);
		}
		return progressInputStream; 
	}
	public BufferedReader getDataAsBufferedReader(String urlString) throws ABSystemException
	{
		BufferedReader bufferedReader = null;
		try
		{
			Response httpResponse = getDataResponse(urlString, null);
			// The body is decoded as UTF-8 whatever charset the response declares.
			bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.body().byteStream(),"UTF-8"));
		}
		catch(IOException e)
		{
			Log.e(LogHelper.getLog(), "IO Exception getting InputStream:" + e.getMessage()+ ":" + urlString);
			throw new ABIOException(e.getMessage(),e);
		}
		catch(Exception e)
		{
			Log.e(LogHelper.getLog(), "Exception getting InputStream:" + e.getMessage()+ ":" + urlString);
			throw new ABSystemException(e.getMessage(),e);
		}
		return bufferedReader; 
	}
	public InputStream getDataAsInputStream(String urlString) throws ABSystemException
	{
		InputStream inputStream=null;
		try
		{
			Response httpResponse = getDataResponse(urlString, null);
			inputStream = httpResponse.body().byteStream();
		}
		catch(Exception e)
		{
			Log.e(LogHelper.getLog(), "Exception getting InputStream:" + e.getMessage()+ ":" + urlString);
			throw new ABSystemException(e.getMessage(),e);
		}
		return inputStream; 
	}
	
	/**
	 * Returns null when the url is empty or has neither '?' nor '#'. The text after the first '?'
	 * (or after the first '#' when there is no '?') is split on '&': "a?x=1&y=2" gives x=1 and
	 * y=2. Pieces without '=' are skipped.
	 */
	public CompactMap<String,String> getQueryParamsFromUrlString(String urlString)
	{
		CompactMap<String,String> returnValue = null;
		if(!ConvertHelper.isEmpty(urlString))
		{
			int queryIndex = urlString.indexOf("?");
			if(queryIndex==-1)
				queryIndex = urlString.indexOf("#");
			if(queryIndex!=-1)
			{
				returnValue = new CompactMap<String,String>();
				// skip the '?' or '#' separator itself
				String[] pairs = urlString.substring(queryIndex + 1).split("&");
				for(String pair:pairs)
				{
					// Splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c".
					int idx = pair.indexOf("=");
					if(idx!=-1)
						returnValue.put(ABUrlEncoder.decode(pair.substring(0, idx)), ABUrlEncoder.decode(pair.substring(idx + 1)));
				}
			}
		}
		return returnValue;
	}
	/**
	 * Downloads to a temp file in the cache dir, reads only the bounds on a first pass, then
	 * decodes again with a sample size that shrinks the longer side towards 512 pixels. The temp
	 * file is deleted in finally. Any failure yields null, and so does an undecodable download.
	 */
	public Bitmap getImage(String url) throws ABSystemException
	{
		Bitmap bitmap = null;
		File tempFile = null;
		try{
			tempFile = File.createTempFile("async", "image",Session.getInstance().getApplicationContext().getCacheDir());
		    InputStream in = null;
		    OutputStream out = null;
		    try {
		        in = getDataAsInputStream(url,null);
		        out = new FileOutputStream(tempFile);
		        int read;
		        byte[] buffer = new byte[4096];
		        while((read = in.read(buffer)) != -1)
		            out.write(buffer, 0, read);
		        out.flush();
		    }
		    catch(Exception e) {
				Log.e(LogHelper.getLog(), e.getMessage());
		    }
		    finally{	
		        if(in != null) in.close();
		        if(out != null) out.close();
		    }
		    FileInputStream fis = new FileInputStream(tempFile);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inTempStorage =  new byte[1024*16];
			options.inPurgeable = true;
			bitmap = BitmapFactory.decodeStream(fis, null, options);
			try
			{
				fis.close();
			}
			catch(Exception e)
			{
				Log.e(LogHelper.getLog(), e.getMessage());
			}
		    fis = new FileInputStream(tempFile);
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inTempStorage =  new byte[1024*16];
		    int REQUIRED_SIZE=512;
		    int scale=1;
		    if (options.outHeight > REQUIRED_SIZE || options.outWidth > REQUIRED_SIZE) {
		        // Rounds log2(longest side / 512) and raises 2 to it. 2048 gives 2, so scale 4;
		        // 1000 gives 0.97, so scale 2; 700 gives 0.45, so scale 1 and no shrinking.
		        scale = (int) Math.pow(2, (int) Math.round(Math.log(REQUIRED_SIZE / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
		    }
		    decodeOptions.inSampleSize = scale;
		    decodeOptions.inPurgeable = true;
			// ARGB_4444 stores two bytes per pixel instead of the four of ARGB_8888, at the cost
			// of colour depth.
			decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
			bitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
			try
			{
				fis.close();
			}
			catch(Exception e)
			{
				Log.e(LogHelper.getLog(), e.getMessage());
			}
		}
		catch(Throwable t)
		{
			if(t!=null)
			{
				Log.e(LogHelper.getLog(), t.getMessage());
			}
		}
		finally{
			if(tempFile!=null)
				tempFile.delete();
		}
		return bitmap;
	}
}
