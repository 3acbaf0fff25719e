/*
 * Sets up the chat screen in two stages. First, build() draws the header and menu through
 * ChromeBuilder, then posts work to the activity's handler that adds a ChatFragment as the detail
 * fragment. Separately, the static executeChatBuilder makes a ChatView, colors it from built-in
 * defaults that the session's generic dictionary can override, and initializes it through
 * ChatHelper with the "id" and optional "name" extras. Only when that leaves channel data on the
 * view is it attached to the parent and a ChatChannelAsyncTask started. Any exception on that path
 * is logged and not rethrown.
 */
package com.evrorex.ui.builders;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ChatHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.ChatFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.models.ChatMessageModel;
import com.evrorex.ui.tasks.ChatChannelAsyncTask;
import com.evrorex.ui.views.ChatView;

/**
 * 
 * Implements methods that help facilitate chat UI
 *
 */
public class ChatBuilder {
	
	/**
	 * Protected so callers go through getInstance for the shared object, while subclasses can
	 * still be made.
	 */
	protected ChatBuilder() {}
	
	// initialize the static field
    private static  ChatBuilder instance = new ChatBuilder();
    /**
     * method to get the instance of this class
     * @return
     */
    public static ChatBuilder getInstance() {
            // The instance is created eagerly when the class loads, so every call returns the same
            // object.
            return instance;
    }
	
    /**
     * @param baseActivity
     * @param requestInfo
     * @throws ABSystemException 
     * This module load chat in the special view
     */
    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo ) throws ABSystemException {
    	 // The module is read once and used both for the chrome and for its tab title.
    	 final Modules module = requestInfo.getModule();
    	  // Header and menu come first through ChromeBuilder, which runs them on the UI thread;
    	  // the fragment setup below is queued separately.
    	  ChromeBuilder.getInstance().build(
                  baseActivity, module, requestInfo.getNavLocation(), module.getTabTitle());

          // Posting defers the fragment work to the handler, so build returns before the chat
          // fragment has been added.
          baseActivity.getHandler().post(new Runnable() {
        	  
                  @Override
                  public void run() {
                 
                          // The dual-pane layout is set as content only when no navigation
                          // fragment is found, so a layout that already holds one is not replaced.
                          if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
                                  baseActivity.setContentView(com.evrorex.R.layout.dualpane);
                          }
                        
                          // Request info is set on the fragment before init, and the empty layout
                          // resource is passed as its layout.
                          GenericDetailFragment frag = new ChatFragment();
                          frag.setRequestInfo(requestInfo);
                          frag.init(requestInfo.getModule(),
                                          requestInfo.getNavLocation(), com.evrorex.R.layout.empty);
                          // The fragment is added in the detail role of the action bar layout, not
                          // as navigation.
                          ActionBarBuilder.getInstance().addDetailFragment(baseActivity,
                                          frag, requestInfo);
                         
                  }
          });

    }


	/**
	 * Builds up the chat module with specific id
	 * @param baseActivity
	 * @param requestInfo
	 * @param parent
	 * @throws ABSystemException 
	 */
	public static void executeChatBuilder(BaseActivity baseActivity, RequestInfo requestInfo, View parent) throws ABSystemException{
		// Everything, including the color lookups and ChatHelper setup, runs inside this try so no
		// exception reaches the caller.
		try {
			// Make sure this method can proceed
            if ((requestInfo == null) || (requestInfo.getExtras() == null)
                            || (!requestInfo.getExtras().containsKey("id"))) {
                    // Without an "id" extra no view is made and nothing is attached.
                    return;
            }
            // The id extra is cast to String; a value of another type throws ClassCastException,
            // which the catch below logs.
            String id = (String) requestInfo.getExtras().get("id");
            String name = "";
            // The name is optional; when the extra is absent, initChat receives the initial value
            // set above.
            if (requestInfo.getExtras().containsKey("name")) {
            	   name = (String) requestInfo.getExtras().get("name");
            }
            
            ChatView chat = new ChatView(baseActivity);
            // Each default below stays in use when the dictionary lacks its key, and is also
            // passed to hexToDecimal as the second argument.
            int bgColor = Color.WHITE;
            int dateTextRcv = com.evrorex.R.color.default_tstamp_color_rcv;
            int msgTextRcv = com.evrorex.R.color.default_message_color_rcv;
            int bubbleBg = com.evrorex.R.color.default_bubble_color_rcv;
            int msgTextSend = com.evrorex.R.color.default_message_color_send;
            int bubbleSend = com.evrorex.R.color.default_bubble_color_send;
            
            // Each of the six keys is checked on its own, so a dictionary may override any subset
            // of the colors.
            if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null){
            	CompactMap<String, Object> map =  Session.getInstance().getConfig().getSettings().getGenericDictionary();
            	if(map.containsKey("chatBackgroundColor")){
            		String colorStr = (String) map.get("chatBackgroundColor");
            		bgColor = ConvertHelper.hexToDecimal( colorStr,  bgColor);
            	}
            	if(map.containsKey("chatDateTextColor")){
            		String colorStr = (String) map.get( "chatDateTextColor");
            		dateTextRcv  = ConvertHelper.hexToDecimal( colorStr,  dateTextRcv);
            	}
            	// The lookup key is matched exactly as written here, so the config must use this
            	// same spelling.
            	if(map.containsKey("chatBubbleReceviedTextColor")){
            		String colorStr = (String) map.get("chatBubbleReceviedTextColor" );
            		msgTextRcv  = ConvertHelper.hexToDecimal( colorStr,  msgTextRcv);
            	}
            	if(map.containsKey("chatBubbleReceivedBackgroundColor")){
            		String colorStr = (String) map.get("chatBubbleReceivedBackgroundColor");
            		bubbleBg  = ConvertHelper.hexToDecimal( colorStr,  bubbleBg);
            	}
            	if(map.containsKey("chatBubbleSentTextColor")){
            		String colorStr = (String) map.get("chatBubbleSentTextColor" );
            		msgTextSend  = ConvertHelper.hexToDecimal( colorStr,  msgTextSend);
            	}
            	if(map.containsKey("chatBubbleSentBackgroundColor")){
            		String colorStr = (String) map.get("chatBubbleSentBackgroundColor");
            		bubbleSend  = ConvertHelper.hexToDecimal( colorStr,  bubbleSend);
            	}
            	
            }
			
			chat.setBackgroundColor(bgColor);
			chat.setDateTextRcv(dateTextRcv);
			chat.setDateTextSend(dateTextRcv); // set same color , we do not need a distinction here
			chat.setBubbleBackgroundRcv(bubbleBg);
			chat.setBubbleBackgroundSend(bubbleSend);
			chat.setMessageTextRcv(msgTextRcv);
			chat.setMessageTextSend(msgTextSend);
			// The send button takes the sent-bubble background as its tint and the sent text color
			// for its icon, so it matches outgoing bubbles.
			chat.setSendButtonBackgroundTint(bubbleSend);
			chat.setSendButtonIconTint(msgTextSend);
			chat.setTag("CHAT_VIEW_TAG");
			// set the listener for sent messages
			chat.setOnSentMessageListener(new ChatView.OnSentMessageListener() {

				@Override
				public boolean sendMessage(ChatMessageModel chatModel) {
					// Called when the user presses the send button
					return false;
				}
			});
			
			
			// Whether initChat succeeded is judged afterwards only by whether the view now carries
			// channel data.
			ChatHelper.getInstance().initChat(id, name, chat);
		
			// If chat config / setup fails do not proceed further
			if ( chat.getChannelData() != null ){
				((ViewGroup) parent).addView(chat);
				// The task is created only after the view is in the parent; parent must be a
				// ViewGroup or the cast throws and is logged.
				ChatChannelAsyncTask channelTask = new ChatChannelAsyncTask(baseActivity, chat);
				
				// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread
				// pool executor lets this channel task run alongside others.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					channelTask.executeOnExecutor(ChatChannelAsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					channelTask.execute();
				}
			}
			
			
		} catch (Exception e) {
			if (e != null) {
				// A null message falls back to fixed text, so the log entry always has readable
				// text plus the stack trace.
				Log.e("MsgBuilder", e.getMessage() != null ? e.getMessage() : "no message",
						e);
			} else {
				Log.e("MsgBuilder", "" + e, e);
			}
		}
		
	}
	
	
	
	/**
	 * populates message module list
	 */
	
	private static void populateMessageList(BaseActivity baseActivity, final Modules module, View view) throws ABSystemException{
		Session.getInstance().getConfig().getSettings();
     
          ListView list = (ListView)baseActivity.findViewById(R.id.action_bookmark);
		
	}
}
