/* Stand-in for the androidx.test monitor library (an AAR no registry here serves): only the members Robolectric calls. Test classpath only. */
package androidx.test.platform.app;

import android.app.Instrumentation;
import android.os.Bundle;

public final class InstrumentationRegistry {
    private static Instrumentation instrumentation;

    private InstrumentationRegistry() {}

    /**
     * Ignores the arguments, which the real registry keeps.
     */
    public static void registerInstance(Instrumentation value, Bundle arguments) { instrumentation = value; }

    public static Instrumentation getInstrumentation() {
        if (instrumentation == null) throw new IllegalStateException("No instrumentation registered");
        return instrumentation;
    }
}
