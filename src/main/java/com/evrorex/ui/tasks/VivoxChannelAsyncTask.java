/*
 * Prepares voice chat channels before a module is opened, then either navigates to it or shows an
 * unavailable alert. When the shared WebSocketClient has its socket enabled, doInBackground starts
 * voice setup there and polls until the client reports established channels. Otherwise it fetches
 * a channel description over HTTP, using a URL template and selector paths from the module's
 * generic dictionary, and adds each channel to the client's list itself. onPostExecute ignores the
 * returned value and rereads the client's channel list and established flag, so both paths report
 * their outcome only through that singleton state.
 */
package com.evrorex.ui.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;

import com.evrorex.R;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.PropMapper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.websocket.WebSocketClient;
import com.evrorex.websocket.transfer.VivoxChannel;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Async task used to make call to vivox server.
 * Required for module navigation.
 */
public class VivoxChannelAsyncTask extends InlineAsyncTask {
	/**
	 * Used for both dialogs, for reaching the application to stop media, and as the navigation
	 * source.
	 */
	private final Context context;
	private final RequestInfo requestInfo;
	private ProgressDialog progressDialog;
	
	public VivoxChannelAsyncTask(Context context, RequestInfo requestInfo) {
        this.context = context;
        this.requestInfo = requestInfo;
	}
	
	/**
	 * onPreExecute() method of async task.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		 
		// Show progress dialog
		try {
			 // Instantiate dialog
		    if (progressDialog == null) {
		    	// Holo action bars get the default dialog theme; other setups use the
		    	// ProgressDialogStyle resource.
		    	if (ActionBarBuilder.getInstance().isHolo()) {
		    		progressDialog = new ProgressDialog(context);
		    	}
		    	else {
		    		progressDialog = new ProgressDialog(context, R.style.ProgressDialogStyle);
		    	}
		        
		        progressDialog.setMessage(ConfigHelper.localize("vivox_connecting"));
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.setCancelable(false);
		        progressDialog.getWindow().setGravity(Gravity.CENTER);
		    }

		    // Creation or display failures are swallowed so channel setup still runs without the
		    // spinner.
		    progressDialog.show();   
	    } 
	    catch (Throwable t) {}
	}
	
	/**
	 * onPostExecute() method of async task.
	 * 
	 * @params result Result from async task.
	 */
	@Override
	protected void onPostExecute (Object result) {
		// Background media is stopped before the availability check, so it stops even when voice
		// turns out to be unavailable.
		WebSocketClient webSocketClient = WebSocketClient.getInstance();
		
		// Stop background sound when voice started
    	((ABApplication) context.getApplicationContext()).stopMedia();
        
        // Mirrors the polling loop's success test: a null or empty channel list, or channels not
        // flagged as established, means voice is unavailable and the module is not opened.
        if (null == webSocketClient.getChannelList() || webSocketClient.getChannelList().size() <= 0 || webSocketClient.isEstablishedChannels() == false) {
        	final AlertDialog ad = new AlertDialog.Builder(context).create();
        	ad.setCancelable(false); // This blocks the 'BACK' button
        	ad.setMessage(ConfigHelper.localize("vivox_unavailable"));
        	// The OK button only closes the alert; no navigation follows it.
        	ad.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
        	    @Override
        	    public void onClick(DialogInterface dialog, int which) {
        	        dialog.dismiss();
        	    }
        	});
        	ad.show();
        }
        else {
        	// Channels are ready, so the original request proceeds unchanged through
        	// RequestProcessor.
        	RequestProcessor.getInstance().request(this.context, this.requestInfo);
        }
        
        // The spinner is dismissed only after the alert or the navigation has been started.
        if (progressDialog != null) {
        	try {
        		progressDialog.dismiss();
        	}
        	catch (Throwable t) {}
        }
	}

	/**
	 * Perform async task for retrieving vivox channel url.
	 * 
	 * @return Return object from async task.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Void... params) {
		WebSocketClient webSocketClient = WebSocketClient.getInstance();
		
		// Socket mode hands setup to the client; the other branch builds the channel list from an
		// HTTP response.
		if (webSocketClient.isSocketEnabled()) {
			webSocketClient.initVoice(requestInfo.getModule());
			// webSocketClient.initVoice seems to be asynchronously initialize the voice, so we need to block here until its complete		
	        
			int count=0;
			// Checks every 100 ms while count runs from 0 to 600 inclusive, up to 601 checks; an
			// interrupted sleep is ignored and counting continues. A timeout also ends with null,
			// leaving onPostExecute to find the channels missing.
			do {
				if (webSocketClient.getChannelList() != null && webSocketClient.getChannelList().size() != 0 && webSocketClient.isEstablishedChannels() == true) {
		            return null;
	            }
	            
				try {
					Thread.sleep(100);
				} 
				catch (InterruptedException e) {}
				
				count++;
			} while (count <= 600); // Value of 600 equals 60 seconds of waiting
		}
		else {
			// Every value read here is either the channel URL template or a selector path that
			// PropMapper.query applies to the parsed JSON.
			String vivoxChannelUrl = (String)requestInfo.getModule().getGenericDictionary().get("vivoxChannelUrl");
			
			String vivoxSelectorServerUrl = (String)requestInfo.getModule().getGenericDictionary().get("vivoxSelectorServerUrl");
			String vivoxSelectorAccount = (String)requestInfo.getModule().getGenericDictionary().get("vivoxSelectorAccount");
			String vivoxSelectorUsername = (String)requestInfo.getModule().getGenericDictionary().get("vivoxSelectorUsername");
			String vivoxSelectorPassword = (String)requestInfo.getModule().getGenericDictionary().get("vivoxSelectorPassword");
			String vivoxSelectorVChatList = (String)requestInfo.getModule().getGenericDictionary().get("vivoxSelectorVChatList");
			String vivoxSelectorChannelArray = (String)requestInfo.getModule().getGenericDictionary().get("vivoxSelectorChannelArray");
			String vivoxSelectorChannelAddress = (String)requestInfo.getModule().getGenericDictionary().get("vivoxSelectorChannelAddress");
			
			// Placeholders in the channel URL are filled from the app settings' generic
			// dictionary.
			vivoxChannelUrl = TemplateParser.getInstance().parse(vivoxChannelUrl, Session.getInstance().getConfig().getSettings().getGenericDictionary());
			
			// Drops a space after each equals sign, e.g. "id= 42" becomes "id=42".
			vivoxChannelUrl = vivoxChannelUrl.replace("= ", "=");
			
			try {
				String result = HttpClientHelper.getInstance().getDataAsString(vivoxChannelUrl);
				
				// The body is read as a JSON object into a map keyed by its top-level names.
				HashMap<String,Object> vivoxChannels = ParserHelper.getObjectMapper().readValue(result, new TypeReference<HashMap<String,Object>>() {});
			
				
				// If the chat list key is absent nothing is added, but the established flag below
				// is still recomputed from whatever the list already holds.
				if (vivoxChannels.containsKey(vivoxSelectorVChatList)) {
					
					ArrayList<Object> vchats = (ArrayList<Object>)vivoxChannels.get(vivoxSelectorVChatList);
					
					for (Object vchat : vchats) {
						// Each vchat entry yields a channel container and an account object, both
						// located by selector path.
						Object data = PropMapper.query((Map<String,Object>)vchat, vivoxSelectorChannelArray);
						Object account = PropMapper.query((Map<String,Object>)vchat, vivoxSelectorAccount);
						
						// Server, user name and password stay empty strings when the entry has no
						// account.
						String server = "";
						String userName = "";
						String password = "";
						
						if (account != null) {
							server = (String)PropMapper.query((Map<String,Object>)account, vivoxSelectorServerUrl);
							userName = (String)PropMapper.query((Map<String,Object>)account, vivoxSelectorUsername);
							password = (String)PropMapper.query((Map<String,Object>)account, vivoxSelectorPassword);
						}
						
						ArrayList<Object> channels = new ArrayList<Object>();
						
						// A single channel object is wrapped into a one-element list so both
						// shapes go through the same loop.
						if (data instanceof ArrayList) {
							channels = (ArrayList<Object>)data;
						}
						else {
							channels.add(data);
						}
						
						for (Object channel : channels) {
							String channelAddress = (String)PropMapper.query((Map<String,Object>)channel, vivoxSelectorChannelAddress);
							
							// Channels are keyed by address; every channel of one vchat shares
							// that vchat's server and credentials, plus a localized title.
							webSocketClient.getChannelList().add(channelAddress, new VivoxChannel(channelAddress, ConfigHelper.localize("vivox_channel_title"), server, userName, password));
						}
					}
				}
				
				// Established exactly when the list ends up holding at least one channel.
				webSocketClient.setEstablishedChannels(webSocketClient.getChannelList() != null && webSocketClient.getChannelList().size() > 0);
				
				// Only the top-level keys are logged, the response carries account credentials
				Log.d("response", vivoxChannels.keySet().toString());
		 	} 
		 	catch (ABSystemException e) {
		 		// Fetch and parse failures are only logged; the established flag is then not
		 		// updated, and onPostExecute decides from the list state as it stands.
		 		Log.e("VivoxChannelAsyncTask", e.getMessage(), e);
		 	} 
			catch (JsonParseException e) {
				Log.e("VivoxChannelAsyncTask", e.getMessage(), e);
			} 
			catch (JsonMappingException e) {
				Log.e("VivoxChannelAsyncTask", e.getMessage(), e);
			} 
			catch (IOException e) {
				Log.e("VivoxChannelAsyncTask", e.getMessage(), e);
			} 
		}
		
		// Always null; callers read the outcome from WebSocketClient.
		return null;
	}
}
