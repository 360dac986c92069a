/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity, the host app's activity type that
 * Cordova's CordovaInterface hands out. Only android.app.Activity's members are used.
 */
package androidx.appcompat.app;

/**
 * Extends Activity directly, unlike AndroidX, where it extends FragmentActivity.
 */
public class AppCompatActivity extends android.app.Activity {
}
