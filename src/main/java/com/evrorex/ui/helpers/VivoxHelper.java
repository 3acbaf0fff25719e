/*
 * Connects to and controls a Vivox voice channel through a single eagerly created VivoxHelper
 * shared by callers. join reads the server, credentials, channel and title from the session's
 * current story, configures the SLVivoxInterface singleton and starts a connection. quit, mute and
 * unmute act only while the inChat flag is set, and that flag changes only through setInChat, so
 * callers have to update it as the connection state changes. Participant and status listeners are
 * passed straight through to SLVivoxInterface.
 */
package com.evrorex.ui.helpers;

import android.util.Log;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.vivox.SLVivoxInterface;
import com.evrorex.vivox.VivoxParticipant;
import com.vivox.service.CABundleHelper;
import com.vivox.web.NetworkInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class VivoxHelper {

    /**
     * Only setInChat changes this flag; join and quit never set it themselves.
     */
    private boolean inChat = false;

    private static VivoxHelper instance = new VivoxHelper();

    public void setInChat(final boolean inChat) {
        this.inChat = inChat;
    }

    private VivoxHelper() {
    }

    public static VivoxHelper getInstance() {
        // Each call points NetworkInfo's static context at the session's application context
        // before returning the singleton.
        NetworkInfo.context = Session.getInstance().getApplicationContext();
        return instance;
    }

    /**
     * Shows a connecting toast, configures SLVivoxInterface from the current story's data and
     * creates the connection; any exception is logged and shown as an "Error:" toast.
     */
    public void join(final BaseActivity baseActivity, final Modules module) {

        NotificationHelper.shortToast(ConfigHelper.localize("vivox_connecting"));
        final FeedStoryModel story = Session.getInstance().getCurrentStory();

        try {
            try {
                // A failure to load the CA bundle from assets is only logged, and the join goes
                // on.
                CABundleHelper.useCABundleFromAssets(baseActivity);
            } catch(Exception e) {
                Log.e("join", e.getMessage(), e);
            }

            SLVivoxInterface vi = SLVivoxInterface.getInstance();

            Map<String, Object> data = story.getData();

            // String concatenation turns a missing key into the text "null" rather than a null
            // value.
            vi.setServer("" + data.get("server"));
            vi.setUsername("" + data.get("username"));
            vi.setPassword("" + data.get("password"));
            vi.setChannelUrl("" + data.get("channel"));
            vi.setChannelTitle("" + data.get("title"));

            vi.setup(baseActivity.getApplicationContext());
            vi.createConnection();

        } catch(Exception e) {
            Log.e("join", e.getMessage(), e);
            NotificationHelper.shortToast("Error: " + e.getMessage());
        }
    }

    /**
     * Destroys the connection and shows the disconnected toast only when inChat is set; inChat
     * itself stays set.
     */
    public void quit() {
        if(inChat) {
            SLVivoxInterface vi = SLVivoxInterface.getInstance();
            vi.destroyConnection();
            NotificationHelper.shortToast(ConfigHelper.localize("vivox_disconnected"));
        }
    }

    public void mute() {

        if(inChat) {
            SLVivoxInterface.getInstance().muteVoice(true);
        }
    }

    public void unmute() {

        // Unmuting while not in chat only shows a toast asking the user to join first.
        if(!inChat) {
            NotificationHelper.shortToast(ConfigHelper.localize("vivox_join_chat_first"));
        } else {
            SLVivoxInterface.getInstance().muteVoice(false);
        }
    }

    public void registerListener(final SLVivoxInterface.OnParticipantChange listener) {
        SLVivoxInterface.getInstance().setParticipantChange(listener);
    }

    public void registerStatusChange(final SLVivoxInterface.OnStatusChange change) {
        SLVivoxInterface.getInstance().setStatusChange(change);
    }

    /**
     * Copies the current participants into a new list sorted by name with String.compareTo; any
     * failure, for example a null name, returns an empty list instead.
     */
    public synchronized List<VivoxParticipant> getParticipants() {

        List<VivoxParticipant> participants;

        try {
            final Collection<VivoxParticipant> tempList = SLVivoxInterface.getInstance().getParticipants().values();
            participants = new ArrayList<>(tempList);

            Collections.sort(participants, new Comparator<VivoxParticipant>() {
                @Override
                public synchronized int compare(final VivoxParticipant o1, final VivoxParticipant o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

        } catch(Throwable t) {
            participants = new ArrayList<>();
        }

        return participants;
    }

    public boolean isInChat() {
        return inChat;
    }

}
