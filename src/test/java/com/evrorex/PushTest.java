package com.evrorex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import com.evrorex.service.play.GooglePlayHelper;
import com.evrorex.stubs.AuthEndpoints;
import android.content.Intent;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.framework.Session;
import com.google.android.gms.common.GoogleApiAvailability;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Google Play services and the Play Store as a device has them installed: current, enabled and
     * signed with Google's certificate (the one the services library checks against).
     */
    private static void installPlayServices(Application app) throws Exception {
        Field known = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
        known.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // their services (advertising id, ad requests) are not here to bind to
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.service.START");
    }

    /** J35: the start registers the device's push token with the push server and keeps it; a delivered message posts a notification whose tap opens the app at its link. */
    @Test
    public void registrationReachesThePushServerAndANotificationOpensItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installPlayServices(app);
        Host host = Host.launch();
        host.runUntil(ABActivity.class, 60_000);
        host.runUntil(a -> !AuthEndpoints.pushRegistrations().isEmpty() && !GooglePlayHelper.getInstance().getRegistrationId(app).isEmpty(), 20_000);
        Map<String, String> sent = AuthEndpoints.pushRegistrations().get(GooglePlayHelper.getInstance().getRegistrationId(app));
        assertEquals("com.evrorex", sent.get("appPackage"));
        assertEquals("android", sent.get("platform"));
        assertEquals("true", sent.get("enabled"));

        // the push service's message broadcast, as it delivers a message to the app
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.evrorex")
                .putExtra("message", "New help topics").putExtra("link", "evrorex://switchToModule/authhelp"));
        host.step();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("New help topics", shadowOf(shown).getContentText().toString());
        // a tap starts the launcher screen with the link, which the start then opens (ABApplication's requested link)
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("evrorex://switchToModule/authhelp", tap.getStringExtra("link"));
        assertEquals("evrorex://switchToModule/authhelp", ABApplication.getRequestedLink());
        app.startActivity(tap);
        host.runUntil(a -> a instanceof ABActivity && Session.getInstance().getCurrentModule() != null
                && "authhelp".equals(Session.getInstance().getCurrentModule().getRouteId()), 60_000);
    }
}
