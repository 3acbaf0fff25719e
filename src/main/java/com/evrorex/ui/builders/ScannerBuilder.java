/*
 * Sets up a barcode-scanning detail pane and keeps a per-device list of scanned codes. build posts
 * the creation of a ScannerFragment that carries the reference route id from the request extras;
 * populate then adds the help text, scanner view and preview container to the fragment's root
 * view. handleScannerResult strips the scanned text and calls saveCode. saveCode accepts a code
 * only if it appears in the reference route's feed, appends it to a list in device preferences,
 * clears that route's cache and reloads the navigation pane when it shows that route.
 */
package com.evrorex.ui.builders;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.ScannerFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;

import java.util.ArrayList;
import java.util.Map;

import me.dm7.barcodescanner.zbar.Result;

public class ScannerBuilder {
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to get it.
     */
    private static ScannerBuilder instance = new ScannerBuilder();
    private ScannerBuilder(){}
    public static ScannerBuilder getInstance() {
        return instance;
    }

    /**
     * This creates the right-hand panel for base scanning style of work
     * @param baseActivity The main activity
     * @param requestInfo The request information that contains the module information we care about
     * @throws com.evrorex.service.exceptions.ABSystemException
     */
    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
        Modules module = requestInfo.getModule();
        //Setup the chrome
        ChromeBuilder.getInstance().build(baseActivity,module,requestInfo.getNavLocation(),module.getTabTitle());
        //Setup right-hand
        baseActivity.getHandler().post(new Runnable() {
            public void run() {
                if(null == ActionBarBuilder.getInstance().getNavigationFragment(baseActivity)) {
                    baseActivity.setContentView(R.layout.dualpane);
                }
                ScannerFragment fragment = new ScannerFragment();
                fragment.setRequestInfo(requestInfo);
                fragment.init(requestInfo.getModule(),requestInfo.getNavLocation(),R.layout.empty);
                // The scannerRouteId extra names the route whose feed decides which codes are
                // valid; handleScannerResult reads it back from the fragment.
                fragment.setReferenceRouteId((String) requestInfo.getExtras().get("scannerRouteId"));
                ActionBarBuilder.getInstance().addDetailFragment(baseActivity,fragment,requestInfo);
            }
        });
    }

    /**
     * Views are added in order: help text, scanner and preview container; if the fragment has no
     * view yet, nothing is added.
     */
    public void populate(final ScannerFragment scannerFragment) {
        ViewGroup parent = (ViewGroup)scannerFragment.getView();
        //Help text view
        if(null != parent) {
            LinearLayout.LayoutParams helpTextViewLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scannerFragment.getHelpTextView().setText(ConfigHelper.localize("barcode_scanner_help_text"));
            scannerFragment.getHelpTextView().setLayoutParams(helpTextViewLP);
            int padding = ConvertHelper.pixelsFromDip(5,scannerFragment.getContext());
            scannerFragment.getHelpTextView().setPadding(padding,padding,padding,padding);
            parent.addView(scannerFragment.getHelpTextView());

            //Scanner view
            LinearLayout.LayoutParams scannerViewLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            scannerFragment.getScannerView().setLayoutParams(scannerViewLP);
            parent.addView(scannerFragment.getScannerView());

            //Preview view container [Success or failure]
            LinearLayout.LayoutParams previewContainerLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scannerFragment.getPreviewContainer().setLayoutParams(previewContainerLP);
            parent.addView(scannerFragment.getPreviewContainer());
        }
    }

    public String saveLocation(ScannerFragment fragment) {
        Modules module = fragment.getRequestInfo().getModule();
        // A scannerSaveLocation entry in the module's dictionary picks the preference key for
        // saved codes, otherwise scannedItems is used.
        if(module.getGenericDictionary().containsKey("scannerSaveLocation")) {
            return (String)module.getGenericDictionary().get("scannerSaveLocation");
        }
        else {
            return "scannedItems";
        }
    }

    /**
     * Returns false if the route is unknown, the feed cannot be loaded or the code is not in the
     * feed, and true if the code is saved now or was saved before.
     */
    public boolean saveCode(final ScannerFragment fragment, String code, String location, String routeId) {
        final Modules dataModule = Session.getInstance().getModuleByRouteId(routeId);
        if (null != dataModule) {
            boolean found = false;
            FeedInfo feedInfo;
            try {
                feedInfo = ConfigService.getInstance().getFeed(ABApplication.getMainActivity(),dataModule);
            }
            catch(Exception e) {
                return false;
            }
            //The code has to exist inside of the feed
            for(FeedStoryModel storyItem : feedInfo.getStories()) {
                // A story matches on its identifier, or on the id or identifier entries of its
                // data compared with toString, so a numeric id 42 matches the code "42".
                if(code.equals(storyItem.getIdentifier())) {
                    found = true;
                    break;
                }
                else {
                    if(null == storyItem.getData()) {
                        continue;
                    }
                    Map<String,Object> dictionary = storyItem.getData();
                    if(dictionary.get("id") != null && code.equals(dictionary.get("id").toString())) {
                        found = true;
                        break;
                    }
                    if(dictionary.get("identifier") != null && code.equals(dictionary.get("identifier").toString())) {
                        found = true;
                        break;
                    }
                }
            }
            if(!found) {
                //Invalid code
                return false;
            }
            @SuppressWarnings("unchecked")
            CompactMap<String, Object> deviceData = UserHelper.getDevicePreferences();
            // Only String entries are copied from the stored list, so any other entries are
            // dropped when the list is written back.
            ArrayList<String> savedCodes = new ArrayList<String>();
            if(deviceData.containsKey(location) && deviceData.get(location) instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                ArrayList<Object> locationData = (ArrayList<Object>)deviceData.get(location);
                for(Object item : locationData) {
                    if(item instanceof String) {
                        savedCodes.add((String)item);
                    }
                }
            }
            // A repeat scan counts as success but writes nothing, so the cache is left alone and
            // nothing is reloaded.
            if(savedCodes.contains(code)) {
                //Already saved
                return true;
            }
            // The whole list, with the new code at the end, replaces the stored value under the
            // location key.
            savedCodes.add(code);
            //Save
            UserHelper.addDevicePreference(location,savedCodes);
            //Invalidate the current route (we have a domain route cache)
            ConfigService.getInstance().invalidateRoute(routeId);
            //Then if it's the current module issue a navigation fragment reload
            Fragment navigationFragment = ActionBarBuilder.getInstance().getNavigationFragment((BaseActivity)fragment.getActivity());
            // A reload happens only when the navigation pane is a GenericNavigationFragment
            // showing the same route id as the validated feed.
            if (navigationFragment instanceof GenericNavigationFragment) {
                Modules navigationFragmentModule = ((GenericNavigationFragment) navigationFragment).getModule();
                if (null != navigationFragmentModule && routeId.equals(navigationFragmentModule.getRouteId())) {
                    //Same module - reload now to pick up the data
                    ((GenericNavigationFragment)navigationFragment).reload();
                }
            }
            return true;
        }
        return false;
    }

    public void handleScannerResult(ScannerFragment fragment, Result result) {
        // Leading zeros are stripped before the lookup, so the feed is compared against the
        // trimmed code.
        String code = result.getContents().replaceFirst("^+0+(?!$)","");
        boolean success = saveCode(fragment, code,saveLocation(fragment), fragment.getReferenceRouteId());
        // Only a saved or already-saved code gives the toast and sound; a rejected code produces
        // no feedback here.
        if(success) {
            NotificationHelper.shortToast("Success!");
            fragment.playSound();
        }
    }

}
