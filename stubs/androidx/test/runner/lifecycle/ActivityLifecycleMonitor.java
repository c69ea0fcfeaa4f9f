/* Stand-in for the androidx.test monitor library (an AAR no registry here serves): only the members Robolectric calls. Test classpath only. */
package androidx.test.runner.lifecycle;

import android.app.Activity;

import java.util.Collection;

public interface ActivityLifecycleMonitor {
    void addLifecycleCallback(ActivityLifecycleCallback callback);
    void removeLifecycleCallback(ActivityLifecycleCallback callback);
    Stage getLifecycleStageOf(Activity activity);
    Collection<Activity> getActivitiesInStage(Stage stage);
}
