// Stand-in for the Android support library's Fragment (com.android.support:support-fragment, not on
// Maven Central), as zxing-android-embedded 3.6.0's IntentIntegrator.forSupportFragment uses it: the
// scan is started from the fragment's activity.
package android.support.v4.app;

import android.content.Intent;

public class Fragment {
    private FragmentActivity mActivity;

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public void startActivity(Intent intent) {
        mActivity.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mActivity.startActivityForResult(intent, requestCode);
    }
}
