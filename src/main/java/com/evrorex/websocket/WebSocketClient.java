package com.evrorex.websocket;

import android.util.Log;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.framework.Session;
import com.evrorex.websocket.transfer.VivoxChannel;
import com.evrorex.websocket.weberknecht.WebSocket;
import com.evrorex.websocket.weberknecht.WebSocketException;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * WebSocketClient is a singleton holding the web socket and voice channel state.
 *
 * CAS login: connect asks the ticket URL (the auth action's URL with the form values in the query)
 * for {"ticket":..,"socketUrl":..}, opens socketUrl?ticket=.. and waits for the socket's login
 * message, {"token":..} plus the character ids under the name that settings.extraSettings
 * webSocketCharIdsKey gives. The ids go into the user preferences, where AuthAsyncTask waits for
 * them. Other messages (event pushes) are logged.
 */
public class WebSocketClient {

    private static final int SOCKET_TIMEOUT = 30000;
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final int NUMBER_CONNECTIONS = 10;

    private WebSocket websocket = null;
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking; the private constructor keeps this the only instance.
     */
    private static WebSocketClient client = new WebSocketClient();
    private String token = "";
    private boolean establishedChannels = false;
    private String voiceInfoAction = "";
    private String socketUrl = "";
    private CountDownLatch loginReceived = new CountDownLatch(1);

    private Modules voiceModule;
    private CompactMap<String, VivoxChannel> channelList = new CompactMap<String, VivoxChannel>();

    private WebSocketClient() {
    }

    public String getToken() {
        return token;
    }

    public static WebSocketClient getInstance() {
        return client;
    }

    public boolean isSocketEnabled() {
        return false;
    }

    /**
     * Logs in over the web socket: true once the socket is open and its login message gave a
     * token (getToken).
     */
    public boolean connect(String url, CompactMap<String, String> channelParams) {
        token = "";
        try {
            closeSocket();
            String ticket = getTicket(getTicketUrl(url, channelParams));
            if (ConvertHelper.isEmpty(ticket) || ConvertHelper.isEmpty(socketUrl)) {
                Log.e("WebSocketClient", "No ticket from " + url);
                return false;
            }

            loginReceived = new CountDownLatch(1);
            initSocket(socketUrl + (socketUrl.contains("?") ? "&" : "?") + "ticket=" + ABUrlEncoder.encode(ticket));
            if (websocket == null || !websocket.isConnected()) {
                return false;
            }
            if (!loginReceived.await(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)) {
                Log.e("WebSocketClient", "No login message from " + socketUrl);
            }
        } catch (IOException | WebSocketException e) {
            Log.e("WebSocketClient", e.getMessage(), e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return !ConvertHelper.isEmpty(token);
    }

    /**
     * A message carrying "token" is the login answer (an empty token is a refusal); the character
     * ids it carries are stored in the user preferences first.
     */
    private void handleMessage(String message) {
        try {
            JsonNode node = ParserHelper.getObjectMapper().readTree(message);
            String charIdsKey = (String) Session.getInstance().getConfig().getSettings().getExtraSettings().get("webSocketCharIdsKey");
            if (!ConvertHelper.isEmpty(charIdsKey) && node.has(charIdsKey)) {
                UserHelper.addUserPreference(charIdsKey, asText(node.get(charIdsKey)));
            }
            if (node.has("token")) {
                token = node.get("token").asText("");
                loginReceived.countDown();
            } else {
                Log.d("WebSocketClient", "Received: " + message);
            }
        } catch (IOException e) {
            Log.e("WebSocketClient", "Unreadable message: " + message, e);
        }
    }

    /**
     * A list becomes its values comma separated; anything else its text.
     */
    private static String asText(JsonNode value) {
        if (value.isArray()) {
            StringBuilder text = new StringBuilder();
            for (JsonNode item : value) {
                if (text.length() > 0) {
                    text.append(",");
                }
                text.append(item.asText());
            }
            return text.toString();
        }
        return value.isNull() ? "" : value.asText();
    }

    public void initVoice(Modules module) {

    }

    /**
     * Opens the socket; websocket stays null when it cannot be opened.
     */
    private void initSocket(String url) {
        WebSocket socket = new WebSocket(URI.create(url), getClient());
        socket.setEventHandler(new WebSocket.WebSocketEventHandler() {
            @Override
            public void onMessage(String message) {
                handleMessage(message);
            }
        });
        try {
            socket.connect(CONNECTION_TIMEOUT);
            websocket = socket;
        } catch (WebSocketException e) {
            Log.e("WebSocketClient", e.getMessage(), e);
            websocket = null;
        }
    }

    /**
     * Sends a text message (e.g. an event subscription) over the open socket; without one it is
     * dropped.
     */
    public void send(String action) {
        if (websocket == null || !websocket.isConnected()) {
            Log.e("WebSocketClient", "Not connected, dropped: " + action);
            return;
        }
        try {
            websocket.send(action);
        } catch (WebSocketException e) {
            Log.e("WebSocketClient", e.getMessage(), e);
        }
    }

    public void closeSocket() throws WebSocketException {
        WebSocket socket = websocket;
        websocket = null;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            closeSocket();
        } finally {
            super.finalize();
        }
    }

    /**
     * The ticket request: the CAS URL with the login values as its query.
     */
    private String getTicketUrl(String url, CompactMap<String, String> channelParams) throws IOException {
        if (ConvertHelper.isEmpty(url)) {
            throw new IOException("No CAS URL");
        }
        if (channelParams == null || channelParams.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + HttpClientHelper.getInstance().urlEncodeCompactMap(channelParams);
    }

    /**
     * Asks for a ticket: {"ticket":..,"socketUrl":..}; remembers the socket URL and returns the
     * ticket ("" when refused).
     */
    private String getTicket(String url) throws IOException {
        String body;
        try {
            body = HttpClientHelper.getInstance().getDataAsString(url);
        } catch (ABSystemException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (ConvertHelper.isEmpty(body)) {
            throw new IOException("No answer from " + url);
        }
        JsonNode node = ParserHelper.getObjectMapper().readTree(body);
        socketUrl = node.path("socketUrl").asText("");
        return node.path("ticket").asText("");
    }

    /**
     * The app's HTTP client (shared cookies), which also carries the socket.
     */
    private OkHttpClient getClient() {
        HttpClientHelper.getInstance();
        return HttpClientHelper.getClient();
    }

	public Modules getVoiceModule() {
		return voiceModule;
	}

	/**
	 * Returns the map this singleton holds, so changes a caller makes are seen by every other user
	 * of the client.
	 */
	public CompactMap<String, VivoxChannel> getChannelList() {
		return channelList;
	}

	public boolean isEstablishedChannels() {
		return establishedChannels;
	}

	/**
	 * Nothing here ties this flag to the contents of channelList; callers keep the two consistent.
	 */
	public void setEstablishedChannels(boolean establishedChannels) {
		this.establishedChannels = establishedChannels;
	}

	public String getVoiceInfoAction() {
		return voiceInfoAction;
	}

	/**
	 * Starts as a non-null empty string, so the getter returns null only after a caller passes
	 * null here.
	 */
	public void setVoiceInfoAction(String voiceInfoAction) {
		this.voiceInfoAction = voiceInfoAction;
	}
}
