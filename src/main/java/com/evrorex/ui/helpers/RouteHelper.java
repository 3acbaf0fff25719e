package com.evrorex.ui.helpers;

import android.content.Intent;
import android.net.Uri;

import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.tutorial.TutorialActivity;

/**
 * Where the app goes after the splash: the start-up tutorial once, then the main screen.
 */
public class RouteHelper
{
    private static final String TUTORIAL_SHOWN = "TUTORIAL_SHOWN_";

    /**
     * Shows the tutorial named by the launchTutorial setting if it has not been shown yet,
     * otherwise goes home; the launch interstitial shows on the main screen.
     */
    public static void routeToInterstitial(BaseActivity baseActivity, Uri intentUri)
    {
        ABApplication.setShowInterstitial(true);
        Session.getInstance().setCurrentModule(null);
        Object tutorialId = Session.getInstance().getConfig().getSettings().getGenericDictionary().get("launchTutorial");
        if (tutorialId != null && tutorialId.toString().trim().length() > 0
                && !"true".equals(IOHelper.getSharedPreferences(TUTORIAL_SHOWN + tutorialId, "")))
        {
            IOHelper.writeSharedPreferences(TUTORIAL_SHOWN + tutorialId, "true");
            routeToTutorial(baseActivity, tutorialId.toString(), intentUri);
        }
        else
        {
            routeToHome(baseActivity, intentUri);
        }
    }

    public static void routeToTutorial(BaseActivity baseActivity, String tutorialId, Uri intentUri)
    {
        Intent intent = new Intent(baseActivity, TutorialActivity.class);
        intent.putExtra(TutorialActivity.TUTORIAL_ID, tutorialId);
        if (intentUri != null)
            intent.putExtra(ModuleBuilder.INTENT_URI, intentUri.toString());
        baseActivity.startActivity(intent);
    }

    /**
     * Opens the main screen with the link to follow, if any, and closes the calling screen; a
     * second call from a screen that is already finishing does nothing.
     */
    public static void routeToHome(BaseActivity baseActivity, Uri intentUri)
    {
        if (baseActivity.isFinishing())
            return;
        Intent intent = IntentFactory.getDefaultIntent();
        if (intentUri != null && intentUri.toString().trim().length() > 0)
            intent.putExtra(ModuleBuilder.INTENT_URI, intentUri.toString());
        baseActivity.startActivity(intent);
        baseActivity.finish();
    }
}
