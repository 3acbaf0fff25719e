/*
 * Wraps an OkHttp web socket behind a blocking connect: connect builds the request from the URI,
 * registers a listener and waits on a latch that onOpen or onFailure releases, then decides
 * success from the connected flag. After that, send and close act on the stored socket only while
 * connected, and incoming text goes to the handler on OkHttp's thread.
 */
package com.evrorex.websocket.weberknecht;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;

/**
 * A text web socket client (ws:// or wss://) on OkHttp's web socket. connect blocks until the
 * socket is open; received messages go to the event handler, on the socket's reader thread.
 */
public class WebSocket {

    public interface WebSocketEventHandler {
        void onMessage(String message);
    }

    /**
     * The web socket protocol's status code for a normal closure.
     */
    private static final int NORMAL_CLOSURE = 1000;

    private final URI url;
    private final OkHttpClient client;
    private WebSocketEventHandler eventHandler;
    private okhttp3.WebSocket socket;
    /**
     * Volatile because OkHttp's thread writes these fields and the caller's thread reads them.
     */
    private volatile boolean connected = false;
    private volatile Throwable failure;

    public WebSocket(URI url, OkHttpClient client) {
        this.url = url;
        this.client = client;
    }

    public void setEventHandler(WebSocketEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Opens the connection and waits up to timeoutMillis for the handshake.
     */
    public void connect(long timeoutMillis) throws WebSocketException {
        // Count of one; whichever of onOpen or onFailure comes first releases the waiting caller.
        final CountDownLatch opened = new CountDownLatch(1);
        Request request = new Request.Builder().url(url.toString()).build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                connected = true;
                opened.countDown();
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                if (eventHandler != null) {
                    eventHandler.onMessage(text);
                }
            }

            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                // Answers the peer's close with a normal close; connected stays true until
                // onClosed.
                webSocket.close(NORMAL_CLOSURE, null);
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                connected = false;
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                failure = t;
                connected = false;
                opened.countDown();
            }
        });

        try {
            // On a timeout, for example 5000 ms with no handshake, the socket is cancelled so a
            // late open cannot leave it live, and the call throws.
            if (!opened.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                socket.cancel();
                throw new WebSocketException("timed out connecting to " + url);
            }
        } catch (InterruptedException e) {
            socket.cancel();
            Thread.currentThread().interrupt();
            throw new WebSocketException("interrupted connecting to " + url, e);
        }
        // Reached when onFailure released the latch; failure carries the cause.
        if (!connected) {
            throw new WebSocketException("could not connect to " + url, failure);
        }
    }

    public void send(String data) throws WebSocketException {
        // OkHttp's send returns false when it will not queue the message, such as while closing,
        // and that is reported as not connected too.
        if (!connected || !socket.send(data)) {
            throw new WebSocketException("not connected to " + url);
        }
    }

    public void close() throws WebSocketException {
        if (socket != null && connected) {
            // Cleared before closing so a second close or a send fails fast; close returning false
            // means closing had already begun.
            connected = false;
            if (!socket.close(NORMAL_CLOSURE, null)) {
                throw new WebSocketException("could not close the connection to " + url);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
