// Stand-in for the Android support library's FragmentActivity (com.android.support:support-fragment,
// served from Google's repository, not Maven Central). zxing-android-embedded 3.6.0, which the device
// manager's QR-code connect uses, names it in IntentIntegrator; the app itself is built on androidx.
package android.support.v4.app;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
