/* Stand-in for the androidx.test monitor library (an AAR no registry here serves): only the members Robolectric calls. Test classpath only. */
package androidx.test.internal.runner.lifecycle;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ActivityLifecycleMonitorImpl implements ActivityLifecycleMonitor {
    private final Map<Activity, Stage> stages = new WeakHashMap<>();
    private final List<ActivityLifecycleCallback> callbacks = new ArrayList<>();

    @Override public void addLifecycleCallback(ActivityLifecycleCallback callback) { callbacks.add(callback); }

    @Override public void removeLifecycleCallback(ActivityLifecycleCallback callback) { callbacks.remove(callback); }

    /**
     * An activity that was never signalled gives null in this stub, unlike androidx.test, which
     * throws for an unknown activity.
     */
    @Override public Stage getLifecycleStageOf(Activity activity) { return stages.get(activity); }

    @Override public Collection<Activity> getActivitiesInStage(Stage stage) {
        List<Activity> out = new ArrayList<>();
        for (Map.Entry<Activity, Stage> e : stages.entrySet()) if (e.getValue() == stage) out.add(e.getKey());
        return out;
    }

    public void signalLifecycleChange(Stage stage, Activity activity) {
        stages.put(activity, stage);
        for (ActivityLifecycleCallback callback : new ArrayList<>(callbacks)) callback.onActivityLifecycleChanged(activity, stage);
    }
}
