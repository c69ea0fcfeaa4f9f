/* Stand-in for the androidx.test monitor library (an AAR no registry here serves): only the members Robolectric calls. Test classpath only. */
package androidx.test.runner.lifecycle;

public final class ActivityLifecycleMonitorRegistry {
    private static ActivityLifecycleMonitor monitor;

    private ActivityLifecycleMonitorRegistry() {}

    public static ActivityLifecycleMonitor getInstance() {
        if (monitor == null) throw new IllegalStateException("No lifecycle monitor registered");
        return monitor;
    }

    public static void registerInstance(ActivityLifecycleMonitor value) { monitor = value; }
}
