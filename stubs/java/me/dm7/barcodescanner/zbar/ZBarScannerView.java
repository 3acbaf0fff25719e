// Stand-in for the barcode scanner library (me.dm7.barcodescanner:zbar, served, but its view reads the
// library's own R classes and its decoder is native zbar, neither of which loads on the JVM). This view
// drives the device camera (android.hardware.Camera) and decodes preview frames in Java: the
// luminance plane of each NV21 frame is scanned along a few rows, both ways, for an EAN-13 code
// (guards, L/G/R digit patterns, parity digit, check digit). The first code found goes to the
// ResultHandler on the main thread; scanning then pauses until resumeCameraPreview.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ZBarScannerView extends FrameLayout implements Camera.PreviewCallback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private static final String TAG = "ZBarScannerView";

    // module widths of the digits as space, bar, space, bar (L code; R code is the same widths
    // starting with a bar; G code is the L widths reversed)
    private static final String[] L_PATTERNS = { "3211", "2221", "2122", "1411", "1132", "1231", "1114", "1312", "1213", "3112" };
    // parity of the six left digits (L or G) for each first digit
    private static final String[] FIRST_DIGIT_PARITY = { "LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG", "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL" };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultHandler resultHandler;
    private Camera camera;
    // false from a reported code until resumeCameraPreview
    private boolean scanning;
    private boolean flash;
    private boolean autoFocus = true;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Opens the camera (-1: the first back-facing one) and starts scanning its preview. */
    public void startCamera(int cameraId) {
        stopCamera();
        try {
            camera = cameraId < 0 ? Camera.open() : Camera.open(cameraId);
        } catch (RuntimeException ex) {
            Log.e(TAG, "camera unavailable: " + ex.getMessage(), ex);
            camera = null;
        }
        if (camera != null) {
            applyParameters();
            scanning = true;
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        }
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Scans the next preview frames again, reporting to the given handler. */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        scanning = true;
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
        applyParameters();
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        applyParameters();
    }

    private void applyParameters() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            String flashMode = flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            String focusMode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_FIXED;
            if (focusModes != null && focusModes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException ex) {
            Log.e(TAG, "camera parameters: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || camera == null || !scanning) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        final String code = decodeEan13(data, size.width, size.height);
        if (code == null) {
            // nothing on this frame: look at the next one
            camera.setOneShotPreviewCallback(this);
            return;
        }
        scanning = false;
        final ResultHandler handler = resultHandler;
        if (handler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.handleResult(new Result(code, BarcodeFormat.EAN13));
                }
            });
        }
    }

    /**
     * The 13 digits of the first valid EAN-13 code on one of a few rows of the luminance plane (the
     * first width * height bytes), read left to right or right to left; null when there is none.
     */
    static String decodeEan13(byte[] luminance, int width, int height) {
        if (width <= 0 || height <= 0 || luminance.length < width * height) {
            return null;
        }
        int[] rows = { height / 2, height / 3, height * 2 / 3, height / 4, height * 3 / 4 };
        for (int row : rows) {
            List<Integer> runs = runs(luminance, row * width, width);
            String code = decodeRuns(runs);
            if (code == null) {
                List<Integer> reversed = new ArrayList<>();
                if (runs.size() % 2 == 0) {
                    // the row ends dark: keep a light run first
                    reversed.add(0);
                }
                for (int i = runs.size() - 1; i >= 0; i--) {
                    reversed.add(runs.get(i));
                }
                code = decodeRuns(reversed);
            }
            if (code != null) {
                return code;
            }
        }
        return null;
    }

    /** Run lengths of one row, thresholded halfway between its darkest and lightest pixel; the first run is light. */
    private static List<Integer> runs(byte[] luminance, int offset, int width) {
        int min = 255;
        int max = 0;
        for (int i = 0; i < width; i++) {
            int value = luminance[offset + i] & 0xff;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        List<Integer> runs = new ArrayList<>();
        if (max - min < 32) {
            return runs;
        }
        int threshold = (min + max) / 2;
        boolean dark = false;
        int length = 0;
        for (int i = 0; i < width; i++) {
            boolean pixelDark = (luminance[offset + i] & 0xff) < threshold;
            if (pixelDark == dark) {
                length++;
            } else {
                runs.add(length);
                dark = pixelDark;
                length = 1;
            }
        }
        runs.add(length);
        return runs;
    }

    /** Tries every dark run at an odd index as the start guard. */
    private static String decodeRuns(List<Integer> runs) {
        // start guard 3 + 6 digits * 4 + middle guard 5 + 6 digits * 4 + end guard 3 = 59 runs
        for (int start = 1; start + 59 <= runs.size(); start += 2) {
            String code = decodeAt(runs, start);
            if (code != null) {
                return code;
            }
        }
        return null;
    }

    private static String decodeAt(List<Integer> runs, int start) {
        float module = (runs.get(start) + runs.get(start + 1) + runs.get(start + 2)) / 3f;
        if (!guard(runs, start, 3, module) || runs.get(start - 1) < module * 3) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        StringBuilder parity = new StringBuilder();
        int index = start + 3;
        for (int i = 0; i < 6; i++, index += 4) {
            String widths = widths(runs, index);
            int digit = indexOf(L_PATTERNS, widths);
            if (digit >= 0) {
                parity.append('L');
            } else {
                digit = indexOf(L_PATTERNS, new StringBuilder(widths).reverse().toString());
                if (digit < 0) {
                    return null;
                }
                parity.append('G');
            }
            digits.append(digit);
        }
        if (!guard(runs, index, 5, module)) {
            return null;
        }
        index += 5;
        for (int i = 0; i < 6; i++, index += 4) {
            int digit = indexOf(L_PATTERNS, widths(runs, index));
            if (digit < 0) {
                return null;
            }
            digits.append(digit);
        }
        if (!guard(runs, index, 3, module)) {
            return null;
        }
        int first = indexOf(FIRST_DIGIT_PARITY, parity.toString());
        if (first < 0) {
            return null;
        }
        String code = first + digits.toString();
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return (10 - sum % 10) % 10 == code.charAt(12) - '0' ? code : null;
    }

    /** count runs of about one module each. */
    private static boolean guard(List<Integer> runs, int index, int count, float module) {
        for (int i = index; i < index + count; i++) {
            if (runs.get(i) < module * 0.5f || runs.get(i) > module * 1.5f) {
                return false;
            }
        }
        return true;
    }

    /** The four runs of a digit (7 modules) as module widths, e.g. "3211". */
    private static String widths(List<Integer> runs, int index) {
        int total = runs.get(index) + runs.get(index + 1) + runs.get(index + 2) + runs.get(index + 3);
        StringBuilder widths = new StringBuilder();
        for (int i = index; i < index + 4; i++) {
            widths.append(Math.max(1, Math.min(4, Math.round(runs.get(i) * 7f / total))));
        }
        return widths.toString();
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
