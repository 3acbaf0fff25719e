package com.evrorex.websocket;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.CompactMap;
import com.evrorex.websocket.transfer.VivoxChannel;
import com.evrorex.websocket.weberknecht.WebSocket;
import com.evrorex.websocket.weberknecht.WebSocketException;

import java.io.IOException;

/**
 * WebSocketClient is a singleton holding the web socket and voice channel state.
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

    private Modules voiceModule;
    private CompactMap<String, VivoxChannel> channelList = new CompactMap<String, VivoxChannel>();

    private WebSocketClient() {
    }

    //TODO: Implement WebSockets

    public String getToken() {
        return token;
    }

    public static WebSocketClient getInstance() {
        return client;
    }

    public boolean isSocketEnabled() {
        return false;
    }

    public boolean connect(String url, CompactMap<String, String> channelParams) {
        return false;
    }

    private void handleMessage(String message) {
    }

    public void initVoice(Modules module) {

    }

    private void initSocket(String url) {
    }

    public void send(String action) {

    }

    public void closeSocket() throws WebSocketException {
    }

    @Override
    protected void finalize() throws Throwable {
    }

    private String getTicketUrl(String url, CompactMap<String, String> channelParams) throws IOException {
        return "";
    }

    private String getTicket(String url) throws IOException {
        return "";
    }

    private Object getClient() {
        return null;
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
