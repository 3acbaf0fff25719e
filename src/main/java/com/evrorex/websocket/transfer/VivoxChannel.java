package com.evrorex.websocket.transfer;

import java.io.Serializable;

/**
 * A voice channel offered by the channel list: its address (SIP URI), a title and the account of
 * the voice server to log in with.
 */
public class VivoxChannel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String channelAddress;
	private final String title;
	private final String server;
	private final String userName;
	private final String password;

	public VivoxChannel(String channelAddress, String title, String server, String userName, String password) {
		this.channelAddress = channelAddress;
		this.title = title;
		this.server = server;
		this.userName = userName;
		this.password = password;
	}

	public String getChannelAddress() {
		return channelAddress;
	}

	public String getTitle() {
		return title;
	}

	public String getServer() {
		return server;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
