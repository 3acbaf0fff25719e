/*
 * Scans barcodes with a ZBarScannerView and hands each result to ScannerBuilder. onCreate builds
 * the scanner view and restores flash, autofocus and camera id. onResume registers this fragment
 * as result handler and starts the camera through the permissions dispatcher, which checks the
 * camera permission; onPause stops the camera the same way. populate hands the fragment to
 * ScannerBuilder, which can reach the scanner view, help text and preview container through the
 * getters. init adds a flash button to the detail nav bar.
 */
package com.evrorex.ui.fragments;

import android.Manifest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.builders.ScannerBuilder;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ScannerFragment extends GenericDetailFragment implements ZBarScannerView.ResultHandler {
    /**
     * Bundle keys for the scanner settings, written in onSaveInstanceState and read in onCreate.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String CAMERA_ID = "CAMERA_ID";

    /**
     * Stored and returned as given; this class does not use it otherwise.
     */
    private String mReferenceRouteId;
    private ZBarScannerView mScannerView;
    private boolean mFlash;
    private boolean mAutoFocus;
    private int mCameraId;
    /**
     * Keeps showCamera from starting the camera twice, for example when both onResume and a
     * permission result reach it. stopCamera clears it so the next resume starts the camera again.
     */
    private boolean mCameraStarted;

    private TextView mHelpTextView;
    private LinearLayout mPreviewContainer;
    private ToneGenerator mToneGenerator;

    @Override
    public void init(Modules module, SLNavigationLocation navigationLocation, int layoutId) {
        // Each call appends one more flash button to the list kept by GenericFragment.
        super.init(module, navigationLocation, layoutId);
        /**
         * Set button(s)
         */
        //Flash Button
        ButtonInfo flashButton = new ButtonInfo();
        flashButton.setLocation(ButtonInfo.ButtonLocation.detailNavBar.toString());
        flashButton.setTitle("Camera Flash");
        flashButton.setAction("evrorex://toast/flash");
        flashButton.setNormalImageName("00-list.png");
        flashButton.setNormalImageColor("#FFFFFF");
        this.addButton(flashButton);
    }

    public void setReferenceRouteId(String routeId) {
        mReferenceRouteId = routeId;
    }

    public String getReferenceRouteId() {
        return mReferenceRouteId;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Created before the state is read so that the restored flash and autofocus can be applied
        // right away.
        mScannerView = new ZBarScannerView(getContext());
        if(state != null) {
            mFlash = state.getBoolean(FLASH_STATE, false);
            // A bundle without this key gives autofocus false here, while a fresh start with no
            // bundle uses true.
            mAutoFocus = state.getBoolean(AUTO_FOCUS_STATE, false);
            // When no camera id was saved, -1 is passed unchanged to startCamera.
            mCameraId = state.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mCameraId = -1;
        }
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);

        // Created here but not added to any layout by this class; the getters return null before
        // onCreate runs.
        mHelpTextView = new TextView(getContext());
        mPreviewContainer = new LinearLayout(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on each resume so that results reach this fragment after a pause; showCamera
        // sets it once more when it starts the camera.
        mScannerView.setResultHandler(this);
        ScannerFragmentPermissionsDispatcher.showCameraWithCheck(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Going through the dispatcher means stopCamera runs only when the camera permission is
        // held.
        ScannerFragmentPermissionsDispatcher.stopCameraWithCheck(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The parent saves navigation location, module id and layout id first. The three scanner
        // values are then added and read back in onCreate.
        super.onSaveInstanceState(state);
        state.putBoolean(FLASH_STATE, mFlash);
        state.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        state.putInt(CAMERA_ID, mCameraId);
    }

    @Override
    public void populate(Bundle savedInstanceState) throws ABSystemException {
        ScannerBuilder.getInstance().populate(this);
    }

    @Override
    public void handleResult(Result result) {
        // The builder gets the result first; contents and format name are then logged at verbose
        // level.
        ScannerBuilder.getInstance().handleScannerResult(this,result);
        Log.v("TAG", result.getContents());
        Log.v("TAG", result.getBarcodeFormat().getName());
        // Resume scanning
        mScannerView.resumeCameraPreview(this);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    void showCamera() {
        if(!mCameraStarted) {
            mCameraStarted = true;
            mScannerView.setResultHandler(this);
            // Flash and autofocus are applied again after startCamera so that the started camera
            // uses the current values.
            mScannerView.startCamera(mCameraId);
            mScannerView.setFlash(mFlash);
            mScannerView.setAutoFocus(mAutoFocus);
        }
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    void stopCamera() {
        mCameraStarted = false;
        // Clearing the flag lets the next showCamera call start the camera again.
        mScannerView.stopCamera();
    }
    @NeedsPermission(Manifest.permission.CAMERA)
    void setFlash(boolean toggle) {
        // The field is updated together with the view so that the value is saved and reapplied
        // when the camera restarts.
        mFlash = toggle;
        mScannerView.setFlash(mFlash);
    }
    @NeedsPermission(Manifest.permission.CAMERA)
    void toggleFlash() {
        // Flips the stored state: with flash off, one call turns it on and a second call turns it
        // off.
        mFlash = !mFlash;
        mScannerView.setFlash(mFlash);
    }

    public void playSound(){
        // Volume 100 is the ToneGenerator maximum, and the beep lasts 500 ms. One generator serves
        // every beep and is released at destroy.
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP,500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so that the dispatcher can run the pending camera method once
        // permission is granted.
        ScannerFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    public ZBarScannerView getScannerView() {
        return mScannerView;
    }

    public TextView getHelpTextView() {
        return mHelpTextView;
    }

    public LinearLayout getPreviewContainer() {
        return mPreviewContainer;
    }
}
