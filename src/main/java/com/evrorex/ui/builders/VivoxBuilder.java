/*
 * Builds the voice-chat detail screen and keeps it in step with the voice service. build posts
 * work to the activity's handler that creates a detail fragment from the vivox layout, and that
 * fragment's populate callback calls buildVivox on the fragment's decor view. buildVivox paints
 * the background and buttons, wires the info, push-to-talk and join buttons, fills the participant
 * list, and joins the chat muted if not already in it. Participant and connection callbacks from
 * VivoxHelper become Messages on the static mHandler, which swaps the join button image and
 * rebuilds the list adapter.
 */
package com.evrorex.ui.builders;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.VivoxListAdapter;
import com.evrorex.ui.fragments.FragmentFactory;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.VivoxHelper;
import com.evrorex.vivox.SLVivoxInterface;
import com.evrorex.vivox.VivoxParticipant;
import com.evrorex.websocket.WebSocketClient;

import java.util.List;

public class VivoxBuilder {

    /**
     * Single shared instance created when the class loads; the protected constructor still allows
     * subclasses.
     */
    private static VivoxBuilder instance=new VivoxBuilder();

    protected VivoxBuilder() {
    }

    public static VivoxBuilder getInstance() {
        return instance;
    }

    /**
     * The fragment work is posted to the activity's handler, so build returns before the fragment
     * exists; module and requestInfo are captured as finals for the runnable.
     */
    public void build(final BaseActivity baseActivity,final RequestInfo requestInfo) throws ABSystemException {
        final Modules module=requestInfo.getModule();

        //create detail fragment
        baseActivity.getHandler().post(new Runnable() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void run() {
                    // The populate callback gives buildVivox the fragment's decor view as the
                    // parent to search, plus a listener that ends that fragment's progress
                    // indicator.
                    GenericDetailFragment detailFragment=FragmentFactory.getInstance().createDetailFragment(module,requestInfo.getNavLocation(),R.layout.vivox,new MultiTypedMap(),new FragmentFactory.OnPopulate<GenericDetailFragment>(){
                        public void populate(final GenericDetailFragment me,MultiTypedMap params) throws ABSystemException{
                            VivoxBuilder.this.buildVivox(baseActivity,module,new OnEndProgressCallBackListener() {
                                public void onProgressEnd() {
                                   me.endProgress();
                                }
                            },me.getDecorView());
                        }
                    });

                    // The new fragment is placed as the detail pane, with the request info passed
                    // along.
                    ActionBarBuilder.getInstance().addDetailFragment(baseActivity,detailFragment,requestInfo);
                }
        });
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread where this class is
     * first initialised, and the UI work below runs on that thread. Messages carry the activity in
     * obj. Connection messages add an "online" boolean, so they update the join button and the
     * list. Participant messages carry no data, so they only rebuild the list.
     */
    private static Handler mHandler=new Handler() {
        public void handleMessage(Message msg){
            // A message without an activity is dropped completely, and the list is not refreshed
            // either.
            if (msg.obj!=null){
                final BaseActivity baseActivity=(BaseActivity)msg.obj;
                ImageButton chatButton=(ImageButton)baseActivity.findViewById(R.id.join_button);
                if (chatButton!=null){
                    // Only connection-status messages set this key, so participant-change messages
                    // leave the button image alone.
                    if(msg.getData().containsKey("online")){
                        boolean connected=msg.getData().getBoolean("online");
                        // When connected, the button shows the disconnect image because a tap will
                        // leave the chat. Otherwise it shows the connect image.
                        if (connected){
                            chatButton.setImageBitmap(ImageStatic.getInstance().getOptimizedImage("vivox/disconnect_off.png", baseActivity));
                        }else{
                            chatButton.setImageBitmap(ImageStatic.getInstance().getOptimizedImage("vivox/connect_off.png", baseActivity));
                        }
                    }
                }
                // Repopulate list
                repopulateParticipantList(baseActivity);
            }
        }
    };

    /**
     * Expects the parent view to contain vivox_buttons, join_button, mic_button and info_button.
     * Those views are used without null checks, while R.id.background is optional.
     */
    private void buildVivox(final BaseActivity baseActivity, final Modules module, final OnEndProgressCallBackListener endProgressCallBackListener, View parent) throws ABSystemException {
       // Background color
        final Settings settings = Session.getInstance().getConfig().getSettings();

        // Falls back to light grey when there are no settings or no shell colour. Otherwise the
        // hex colour string is converted to an int.
        int backgroundColor = Color.LTGRAY;
        if (settings != null && settings.getShellBackgroundColor()!= null) {
            backgroundColor = ConvertHelper.hexToDecimal(settings.getShellBackgroundColor());
        }

        ViewCompat.setBackground(parent, new ColorDrawable(backgroundColor));

        //setup action bar
        ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, module.getTabTitle());
        //handle background image and tint
        View v = baseActivity.findViewById(R.id.background);
        if (v!=null) {
            ModuleBuilder.drawBackground(v,baseActivity);
        }

        //handle vivox button area
        View vivoxButtonContainer=parent.findViewById(R.id.vivox_buttons);
        BitmapDrawable vivoxChrome = new BitmapDrawable(null, ImageStatic.getInstance().getOptimizedImage("vivox/chrome.png", baseActivity));
        ViewCompat.setBackground(vivoxButtonContainer, vivoxChrome);

        final ImageButton chatButton=(ImageButton)parent.findViewById(R.id.join_button);
        final ImageButton micButton=(ImageButton)parent.findViewById(R.id.mic_button);
        final ImageButton infoButton=(ImageButton)parent.findViewById(R.id.info_button);

        // The initial join image follows the same rule as mHandler: disconnect image while in
        // chat, connect image otherwise.
        boolean connected=VivoxHelper.getInstance().isInChat();
        if (connected){
            chatButton.setImageBitmap(ImageStatic.getInstance().getOptimizedImage("vivox/disconnect_off.png", baseActivity));
        }else{
            chatButton.setImageBitmap(ImageStatic.getInstance().getOptimizedImage("vivox/connect_off.png", baseActivity));
        }
        chatButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        micButton.setImageBitmap(ImageStatic.getInstance().getOptimizedImage("vivox/ptt_off.png", baseActivity));
        micButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        infoButton.setImageBitmap(ImageStatic.getInstance().getOptimizedImage("vivox/info_off.png", baseActivity));
        infoButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // the info button's action comes from the module ("voiceInfoAction")
        WebSocketClient.getInstance().setVoiceInfoAction(module.getVariableString("voiceInfoAction", WebSocketClient.getInstance().getVoiceInfoAction()));
        // The module's "voiceInfoAction" replaces the stored action, or the current value is kept
        // when the module has none. The click reads WebSocketClient again at tap time and runs the
        // action against Session's current module, so a later change to the action also changes
        // what this button does.
        infoButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                ActionHandler.getInstance().handleAction(baseActivity, Session.getInstance().getCurrentModule(), WebSocketClient.getInstance().getVoiceInfoAction());
            }
        });

        //connect button listeners
        updateControls(baseActivity,module);

        //repopulate list
        VivoxBuilder.repopulateParticipantList(baseActivity);

        //join voice chat
        if (!VivoxHelper.getInstance().isInChat()){
            // Joins only when not already in chat and mutes right away, so the user starts silent
            // until push-to-talk unmutes.
            VivoxHelper.getInstance().join(baseActivity, module);
            VivoxHelper.getInstance().mute();
        }
    }

    /**
     * The static synchronized lock serialises rebuilds coming from build and from mHandler. Each
     * call builds a fresh adapter from the helper's current participant list. If the activity has
     * no participant_list view, it does nothing.
     */
    public synchronized static void repopulateParticipantList(final BaseActivity baseActivity){
        List<VivoxParticipant> participants=VivoxHelper.getInstance().getParticipants();
        ListView participantList=(ListView)baseActivity.findViewById(R.id.participant_list);
        if (participantList!=null){
            participantList.setAdapter(new VivoxListAdapter(baseActivity,participants));
        }
    }

    /**
     * Registers the two VivoxHelper callbacks. Each one captures this activity and forwards work
     * to mHandler as a Message, so view changes run on mHandler's looper, not on the thread that
     * fires the callback.
     */
    private void updateControls(final BaseActivity baseActivity, final Modules module){
        final ImageButton chatButton=(ImageButton)baseActivity.findViewById(R.id.join_button);
        final ImageButton micButton=(ImageButton)baseActivity.findViewById(R.id.mic_button);

        //callback to repopulate the list
        VivoxHelper.getInstance().registerListener(new SLVivoxInterface.OnParticipantChange() {
            public void onChange(){
                //repopulate participant list
                Message msg=new Message();
                // Carries only the activity, with no "online" key, so handleMessage just
                // repopulates the list.
                msg.obj=baseActivity;
                mHandler.sendMessage(msg);
            }
        });

        //callback to update the join button when the connection status changes
        VivoxHelper.getInstance().registerStatusChange(new SLVivoxInterface.OnStatusChange() {
            public void onChange(boolean connected){
                Message msg=new Message();
                msg.obj=baseActivity;
                // The key must match the "online" key that handleMessage checks.
                msg.getData().putBoolean("online", connected);
                mHandler.sendMessage(msg);
            }
        });

        //handle push to talk
        micButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Holding the button unmutes and shows the active image. Releasing it, or a cancel
                // when the parent takes the gesture, mutes again so the microphone is not left
                // open.
                if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    VivoxHelper.getInstance().unmute();
                    micButton.setImageBitmap(ImageStatic.getInstance().getOptimizedImage("vivox/ptt_on.png", baseActivity));
                }else if (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
                    VivoxHelper.getInstance().mute();
                    micButton.setImageBitmap(ImageStatic.getInstance().getOptimizedImage("vivox/ptt_off.png", baseActivity));
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });


        //handle joining and leaving chats
        chatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Leaving mutes before quitting. Joining mutes immediately, matching the muted
                // start in buildVivox.
                if(VivoxHelper.getInstance().isInChat()){
                    VivoxHelper.getInstance().mute();
                    VivoxHelper.getInstance().quit();
                }else{
                    VivoxHelper.getInstance().join(baseActivity, module);
                    VivoxHelper.getInstance().mute();
                }
            }
        });
    }
}
