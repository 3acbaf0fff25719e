// Stand-in for the Vivox voice SDK (com.vivox.*, native, not served): the voice client. It logs in to
// a voice server, joins one channel, sets whether the user transmits, and reports the channel's
// participants. The wire here is plain HTTP to the stand-in server's voice service
// (<server>/login, /join, /state, /participants, /leave, /logout; form posts, JSON answers). While in
// a channel a daemon thread polls the participants once a second and reports changes.
package com.vivox.service;

import com.vivox.web.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VxClient {

    private static final int TIMEOUT_MS = 5000;
    private static final long POLL_MS = 1000;

    public interface EventListener {
        /** A new list of the channel's participants (on the SDK's thread). */
        void onParticipantsChanged(List<Participant> participants);

        /** The server dropped the session (on the SDK's thread). */
        void onDisconnected(String reason);
    }

    public static class Participant {
        private final String uri;
        private final String displayName;
        private final boolean speaking;

        Participant(String uri, String displayName, boolean speaking) {
            this.uri = uri;
            this.displayName = displayName;
            this.speaking = speaking;
        }

        public String getUri() {
            return uri;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isSpeaking() {
            return speaking;
        }
    }

    private final String server;
    private EventListener listener;
    private String session;
    private String channel;
    private Thread poller;
    private String lastAnswer;

    public VxClient(String server) {
        this.server = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Throws IOException when the network is down, the server can't be reached or refuses the account. */
    public synchronized void login(String user, String password) throws IOException {
        if (!NetworkInfo.isNetworkAvailable()) {
            throw new IOException("no network");
        }
        JSONObject answer = call("login", "username", user, "password", password);
        session = answer.optString("session", null);
        if (session == null) {
            throw new IOException("no session in login answer");
        }
    }

    /** Joins the channel (transmitting or not) and starts reporting its participants. */
    public synchronized List<Participant> joinChannel(String channelUri, boolean transmitting) throws IOException {
        if (session == null) {
            throw new IOException("not logged in");
        }
        JSONObject answer = call("join", "session", session, "channel", channelUri, "speaking", String.valueOf(transmitting));
        channel = channelUri;
        startPolling();
        return participants(answer);
    }

    public synchronized List<Participant> setTransmitting(boolean transmitting) throws IOException {
        if (channel == null) {
            throw new IOException("not in a channel");
        }
        return participants(call("state", "session", session, "channel", channel, "speaking", String.valueOf(transmitting)));
    }

    /** Leaves the channel and logs out; safe to call in any state. */
    public void disconnect() {
        String oldSession;
        String oldChannel;
        synchronized (this) {
            oldSession = session;
            oldChannel = channel;
            session = null;
            channel = null;
            if (poller != null) {
                poller.interrupt();
                poller = null;
            }
        }
        try {
            if (oldSession != null && oldChannel != null) {
                call("leave", "session", oldSession, "channel", oldChannel);
            }
            if (oldSession != null) {
                call("logout", "session", oldSession);
            }
        } catch (IOException ex) {
            // the server forgets sessions on its own; nothing left to undo here
        }
    }

    private void startPolling() {
        if (poller != null) {
            poller.interrupt();
        }
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(POLL_MS);
                        String currentSession;
                        String currentChannel;
                        synchronized (VxClient.this) {
                            currentSession = session;
                            currentChannel = channel;
                        }
                        if (currentSession == null || currentChannel == null) {
                            return;
                        }
                        participants(call("participants", "session", currentSession, "channel", currentChannel));
                    } catch (InterruptedException ex) {
                        return;
                    } catch (IOException ex) {
                        synchronized (VxClient.this) {
                            session = null;
                            channel = null;
                        }
                        if (listener != null) {
                            listener.onDisconnected(ex.getMessage());
                        }
                        return;
                    }
                }
            }
        }, "vivox-events");
        poller.setDaemon(true);
        poller.start();
    }

    /** Reads the participant list of an answer and reports it when it differs from the last one. */
    private List<Participant> participants(JSONObject answer) throws IOException {
        List<Participant> result = new ArrayList<>();
        JSONArray array = answer.optJSONArray("participants");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.add(new Participant(item.optString("uri"), item.optString("name"), item.optBoolean("speaking")));
            }
        }
        String text = String.valueOf(array);
        boolean changed;
        synchronized (this) {
            changed = !text.equals(lastAnswer);
            lastAnswer = text;
        }
        if (changed && listener != null) {
            listener.onParticipantsChanged(Collections.unmodifiableList(result));
        }
        return result;
    }

    /** POSTs the name/value pairs to <server>/<action>; a non-200 answer becomes an IOException. */
    private JSONObject call(String action, String... pairs) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + action).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException(action + " refused: HTTP " + status);
        }
        try {
            return new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
        } catch (JSONException ex) {
            throw new IOException(action + ": bad answer", ex);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
