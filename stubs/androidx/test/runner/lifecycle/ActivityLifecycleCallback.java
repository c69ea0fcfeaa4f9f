/* Stand-in for the androidx.test monitor library (an AAR no registry here serves): only the members Robolectric calls. Test classpath only. */
package androidx.test.runner.lifecycle;

import android.app.Activity;

public interface ActivityLifecycleCallback {
    void onActivityLifecycleChanged(Activity activity, Stage stage);
}
