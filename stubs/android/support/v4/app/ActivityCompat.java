// Stand-in for the Android support library's ActivityCompat (com.android.support:support-compat, not
// on Maven Central), which zxing-android-embedded 3.6.0's CaptureManager calls for the camera
// permission; it hands the request to androidx's ActivityCompat.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
