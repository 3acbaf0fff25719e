/*
 * Holds one process-wide voice session. The setters store server, account and channel; setup
 * builds a VxClient for that server; createConnection logs in and joins on a single worker thread;
 * muteVoice and destroyConnection queue behind it, so they run in the order they were called. The
 * connecting and connected flags, guarded by this object's lock, gate setup and repeat connects,
 * and isCurrent drops events from a client that is no longer the active one. The participant map
 * is rebuilt from each list the client reports, and listeners are called from the worker or client
 * threads.
 */
package com.evrorex.vivox;

import android.content.Context;
import android.util.Log;

import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.VivoxHelper;
import com.vivox.service.VxClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's wrapper over the Vivox voice client: one connection (server account + channel) at a
 * time, push-to-talk muting, the channel's participants and the connection state. The voice work
 * runs on one background thread, in call order; listeners are called from background threads.
 * While joined, VivoxHelper's in-chat state is true.
 */
public class SLVivoxInterface {

    public interface OnParticipantChange {
        void onChange();
    }

    public interface OnStatusChange {
        void onChange(boolean connected);
    }

    private static final String TAG = "SLVivoxInterface";

    /**
     * Created eagerly; getInstance returns this same object, and the protected constructor leaves
     * room for subclasses.
     */
    private static SLVivoxInterface instance = new SLVivoxInterface();

    private String server;
    private String username;
    private String password;
    private String channelUrl;
    private String channelTitle;

    private VxClient client;
    /**
     * Both false means idle. connecting is true from createConnection until the join succeeds or
     * fails; connected is true from a successful join until closed.
     */
    private boolean connecting;
    private boolean connected;
    /**
     * Concurrent so UI code can read while the worker rebuilds it; the lock in updateParticipants
     * only keeps rebuilds from overlapping, and readers may still see a half-filled map.
     */
    private final Map<String, VivoxParticipant> participants = new ConcurrentHashMap<String, VivoxParticipant>();
    private OnParticipantChange participantChange;
    private OnStatusChange statusChange;

    /**
     * A single thread, so login and join, mute and disconnect run strictly one after another;
     * daemon so it does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "vivox");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected SLVivoxInterface() {
    }

    public static SLVivoxInterface getInstance() {
        return instance;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    /**
     * Prepares a voice client for the server set last; the next createConnection uses it.
     */
    public synchronized void setup(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // The client is replaced only while idle; a setServer followed by setup during a session
        // takes effect only after the session closes.
        if (!connected && !connecting) {
            client = new VxClient(server);
        }
    }

    /**
     * Logs in and joins the channel, muted. Ignored while connecting or connected.
     */
    public synchronized void createConnection() {
        if (client == null) {
            throw new IllegalStateException("setup first");
        }
        // A repeat call returns without queuing a second login.
        if (connecting || connected) {
            return;
        }
        connecting = true;
        // Fields are copied under the lock, so setters called after this returns do not change the
        // join already queued.
        final VxClient newClient = client;
        final String user = username;
        final String secret = password;
        final String channel = channelUrl;
        final String title = channelTitle;
        newClient.setEventListener(new VxClient.EventListener() {
            @Override
            public void onParticipantsChanged(List<VxClient.Participant> list) {
                // Compares by identity and requires connecting or connected, so events arriving
                // after closed are ignored.
                if (isCurrent(newClient)) {
                    updateParticipants(list);
                }
            }

            @Override
            public void onDisconnected(String reason) {
                Log.e(TAG, "Voice connection lost: " + reason);
                if (isCurrent(newClient)) {
                    closed();
                    NotificationHelper.shortToast(ConfigHelper.localize("vivox_disconnected"));
                }
            }
        });
        // Queued; the method returns at once and the outcome is reported through fireStatus.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    newClient.login(user, secret);
                    List<VxClient.Participant> list = newClient.joinChannel(channel, false);
                    synchronized (SLVivoxInterface.this) {
                        connecting = false;
                        connected = true;
                    }
                    Log.i(TAG, "Joined " + title + " (" + channel + ")");
                    VivoxHelper.getInstance().setInChat(true);
                    // The in-chat state is set and participants filled before the status listener
                    // hears true, so it finds the map ready.
                    updateParticipants(list);
                    fireStatus(true);
                } catch (IOException ex) {
                    Log.e(TAG, "Cannot join " + channel + ": " + ex.getMessage(), ex);
                    // The flags return to idle while the client field still points at this client;
                    // the next setup replaces it.
                    newClient.disconnect();
                    synchronized (SLVivoxInterface.this) {
                        connecting = false;
                    }
                    NotificationHelper.shortToast(ConfigHelper.localize("vivox_unavailable"));
                    fireStatus(false);
                }
            }
        });
    }

    /**
     * Leaves the channel and logs out.
     */
    public void destroyConnection() {
        // Runs after any pending join has finished, because it shares the single worker.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                VxClient oldClient;
                synchronized (SLVivoxInterface.this) {
                    oldClient = client;
                }
                if (oldClient != null) {
                    oldClient.disconnect();
                }
                // Runs even with no client or no session, so listeners still get a participant
                // change and status false.
                closed();
            }
        });
    }

    /**
     * Push to talk: true stops sending the user's voice, false sends it.
     */
    public void muteVoice(final boolean mute) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                VxClient current;
                synchronized (SLVivoxInterface.this) {
                    // Outside a joined session the request is dropped, not deferred; for example,
                    // muteVoice(false) sent while still joining is lost.
                    current = connected ? client : null;
                }
                if (current == null) {
                    return;
                }
                try {
                    // setTransmitting takes the inverse of mute (mute true means transmitting
                    // false), and the list it returns replaces the map.
                    updateParticipants(current.setTransmitting(!mute));
                } catch (IOException ex) {
                    Log.e(TAG, "Cannot " + (mute ? "mute" : "unmute") + ": " + ex.getMessage(), ex);
                }
            }
        });
    }

    public void setParticipantChange(OnParticipantChange participantChange) {
        this.participantChange = participantChange;
    }

    public void setStatusChange(OnStatusChange statusChange) {
        this.statusChange = statusChange;
    }

    /**
     * The channel's participants by their address; empty when not joined.
     */
    public Map<String, VivoxParticipant> getParticipants() {
        return participants;
    }

    private synchronized boolean isCurrent(VxClient candidate) {
        return candidate == client && (connected || connecting);
    }

    /**
     * Flags are cleared first so isCurrent rejects any later event from this client, then the
     * in-chat state, map and listeners follow.
     */
    private void closed() {
        synchronized (this) {
            connected = false;
            connecting = false;
        }
        VivoxHelper.getInstance().setInChat(false);
        participants.clear();
        fireParticipants();
        fireStatus(false);
    }

    private void updateParticipants(List<VxClient.Participant> list) {
        synchronized (participants) {
            participants.clear();
            for (VxClient.Participant participant : list) {
                // Keyed by URI, so if two entries share one, the later entry wins; for example,
                // three entries with one repeated URI give two map entries.
                participants.put(participant.getUri(), new VivoxParticipant(participant.getDisplayName(), participant.isSpeaking()));
            }
        }
        fireParticipants();
    }

    private void fireParticipants() {
        // Read once into a local so the null check and the call see the same listener.
        OnParticipantChange listener = participantChange;
        if (listener != null) {
            listener.onChange();
        }
    }

    private void fireStatus(boolean online) {
        OnStatusChange listener = statusChange;
        if (listener != null) {
            listener.onChange(online);
        }
    }
}
