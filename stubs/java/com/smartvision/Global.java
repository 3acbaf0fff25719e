// Stand-in for the Smartvision/Viewtron DVR SDK (com.smartvision.Global: native codec and the DVR's
// network protocol, not served). Here the "DVR" is an HTTP device at ip:port (the stand-in server's
// /maps/dvr/ endpoints): DVRLogin checks the user and password and keeps the session id, DVRGetFrame
// fetches the channel's current frame and decodes it in the format chosen by CodecMGRCreate.
package com.smartvision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class Global {

    /** Decoded frames are 32-bit RGB bitmaps. */
    public static final int DXS_IMG_RGB = 1;

    /** DVRLogin results. */
    public static final int DVR_OK = 0;
    public static final int DVR_ERR_HOST = 3;
    public static final int DVR_ERR_AUTH = 4;
    public static final int DVR_ERR_UNKNOWN = 5;

    /** The session of the last successful login, "" when there is none. */
    public static String m_strSessionID = "";

    private static final int TIMEOUT_MS = 5000;
    private static boolean codecInitialized;
    private static int maxChannels;
    private static Bitmap.Config imageConfig;
    private static String baseUrl;

    /** Resets the codec manager; CodecMGRCreate must follow before frames can be decoded. */
    public static synchronized void CodecMGRInitialize() {
        codecInitialized = true;
        maxChannels = 0;
        imageConfig = null;
    }

    /** Creates decoders for up to maxChannels channels producing images of the given format. */
    public static synchronized void CodecMGRCreate(int channels, int imageFormat) {
        if (!codecInitialized) {
            throw new IllegalStateException("CodecMGRInitialize first");
        }
        maxChannels = channels;
        imageConfig = imageFormat == DXS_IMG_RGB ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
    }

    /** Logs in to the DVR at ip:port; returns DVR_OK (session kept) or one of the DVR_ERR codes. */
    public static int DVRLogin(String ip, int port, String id, String pw) {
        String url = "http://" + ip + ":" + port + "/maps/dvr/";
        try {
            HttpURLConnection connection = open(url + "login?user=" + URLEncoder.encode(id, "UTF-8")
                    + "&password=" + URLEncoder.encode(pw, "UTF-8"));
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                return DVR_ERR_AUTH;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                return status == HttpURLConnection.HTTP_NOT_FOUND ? DVR_ERR_HOST : DVR_ERR_UNKNOWN;
            }
            String session = new JSONObject(new String(read(connection.getInputStream()), "UTF-8")).getString("session");
            synchronized (Global.class) {
                baseUrl = url;
                m_strSessionID = session;
            }
            return DVR_OK;
        } catch (UnknownHostException | ConnectException ex) {
            Log.e("Global", "DVR not reachable: " + ex.getMessage(), ex);
            return DVR_ERR_HOST;
        } catch (Exception ex) {
            Log.e("Global", "DVR login failed: " + ex.getMessage(), ex);
            return DVR_ERR_UNKNOWN;
        }
    }

    /** The current frame of a channel (0-based), or null without a session, codec or frame. */
    public static Bitmap DVRGetFrame(int channel) {
        String url;
        String session;
        Bitmap.Config config;
        synchronized (Global.class) {
            url = baseUrl;
            session = m_strSessionID;
            config = imageConfig;
        }
        if (url == null || session == null || session.isEmpty() || config == null || channel < 0 || channel >= maxChannels) {
            return null;
        }
        try {
            HttpURLConnection connection = open(url + "frame?session=" + URLEncoder.encode(session, "UTF-8") + "&channel=" + channel);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] bytes = read(connection.getInputStream());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException ex) {
            Log.e("Global", "DVR frame failed: " + ex.getMessage(), ex);
            return null;
        }
    }

    /** Ends the session. */
    public static synchronized void DVRLogout() {
        m_strSessionID = "";
        baseUrl = null;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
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
