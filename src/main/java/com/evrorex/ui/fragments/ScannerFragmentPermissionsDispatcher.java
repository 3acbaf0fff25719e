/*
 * Runs the scanner fragment's camera and flash actions only while the CAMERA permission is held.
 * Each *WithCheck method calls the fragment's method at once when the permission is present, and
 * otherwise asks the system with a request code that belongs to that action. The fragment has to
 * pass its permission result on to onRequestPermissionsResult, which matches the code and runs the
 * action once the permission is granted. Only the flash-setting path carries an argument across
 * the request; it is parked in the static PENDING_SETFLASH holder, which the result handler uses
 * and then clears.
 */
package com.evrorex.ui.fragments;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class ScannerFragmentPermissionsDispatcher {
    /**
     * The request codes 0 to 3 are matched as literal cases in onRequestPermissionsResult, so any
     * change to a code needs the matching case changed too.
     */
    private static final int REQUEST_SHOWCAMERA = 0;
    private static final String[] PERMISSION_SHOWCAMERA = new String[]{"android.permission.CAMERA"};
    private static final int REQUEST_STOPCAMERA = 1;
    private static final String[] PERMISSION_STOPCAMERA = new String[]{"android.permission.CAMERA"};
    private static final int REQUEST_SETFLASH = 2;
    private static final String[] PERMISSION_SETFLASH = new String[]{"android.permission.CAMERA"};
    private static final int REQUEST_TOGGLEFLASH = 3;
    private static final String[] PERMISSION_TOGGLEFLASH = new String[]{"android.permission.CAMERA"};
    /**
     * Holds the toggle value from the latest setFlashWithCheck call while the permission dialog is
     * open; a second call before the result replaces it, so only the last value is applied.
     */
    private static GrantableRequest PENDING_SETFLASH;

    private ScannerFragmentPermissionsDispatcher() {
    }

    static void showCameraWithCheck(ScannerFragment target) {
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SHOWCAMERA)) {
            target.showCamera();
        } else {
            // No action runs here; showCamera runs later from the result handler, and only if the
            // user grants.
            target.requestPermissions(PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
        }

    }

    static void stopCameraWithCheck(ScannerFragment target) {
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_STOPCAMERA)) {
            target.stopCamera();
        } else {
            target.requestPermissions(PERMISSION_STOPCAMERA, REQUEST_STOPCAMERA);
        }

    }

    static void setFlashWithCheck(ScannerFragment target, boolean toggle) {
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SETFLASH)) {
            target.setFlash(toggle);
        } else {
            // The toggle argument must outlive the permission dialog, so it is stored in a request
            // object that holds the fragment only weakly.
            PENDING_SETFLASH = new ScannerFragmentPermissionsDispatcher.SetFlashPermissionRequest(target, toggle);
            target.requestPermissions(PERMISSION_SETFLASH, REQUEST_SETFLASH);
        }

    }

    static void toggleFlashWithCheck(ScannerFragment target) {
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_TOGGLEFLASH)) {
            target.toggleFlash();
        } else {
            target.requestPermissions(PERMISSION_TOGGLEFLASH, REQUEST_TOGGLEFLASH);
        }

    }

    /**
     * Branches on the code that was given to requestPermissions; any code outside 0 to 3 reaches
     * default and does nothing.
     */
    static void onRequestPermissionsResult(ScannerFragment target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case 0:
                // Returns early only when the app targets an SDK below 23 and the permission is
                // still missing by a live check; in every other case grantResults decides.
                if(((PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SHOWCAMERA)))) {
                    return;
                } else {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        target.showCamera();
                    }

                    return;
                }
            case 1:
                if(((PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_STOPCAMERA)))) {
                    return;
                } else {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        target.stopCamera();
                    }

                    return;
                }
            case 2:
                if(((PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SETFLASH)))) {
                    return;
                } else {
                    // The grant goes through the stored request so that the original toggle value
                    // is used; the null check covers a result that arrives with no pending
                    // request.
                    if(PermissionUtils.verifyPermissions(grantResults) && PENDING_SETFLASH != null) {
                        PENDING_SETFLASH.grant();
                    }

                    // Cleared after both a grant and a denial, so a later result cannot replay an
                    // old toggle value.
                    PENDING_SETFLASH = null;
                    return;
                }
            case 3:
                if(((PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_TOGGLEFLASH)))) {
                    return;
                } else {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        target.toggleFlash();
                    }

                    return;
                }
            default:
        }
    }

    /**
     * Remembers one setFlash call; because the fragment is held weakly it can be collected while
     * the request is pending, and then grant and proceed do nothing.
     */
    private static final class SetFlashPermissionRequest implements GrantableRequest {
        private final WeakReference<ScannerFragment> weakTarget;
        private final boolean toggle;

        private SetFlashPermissionRequest(ScannerFragment target, boolean toggle) {
            this.weakTarget = new WeakReference<>(target);
            this.toggle = toggle;
        }

        /**
         * Sends the same permission request again with code 2, so the answer comes back into the
         * same result case.
         */
        public void proceed() {
            ScannerFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            } else {
                target.requestPermissions(ScannerFragmentPermissionsDispatcher.PERMISSION_SETFLASH, ScannerFragmentPermissionsDispatcher.REQUEST_SETFLASH);
                return;
            }
        }

        public void cancel() {
        }

        /**
         * Applies the saved toggle, but only if the fragment is still reachable.
         */
        public void grant() {
            ScannerFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            } else {
                target.setFlash(this.toggle);
                return;
            }
        }
    }
}
