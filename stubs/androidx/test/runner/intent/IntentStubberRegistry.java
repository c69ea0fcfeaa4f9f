/* Stand-in for the androidx.test monitor library (an AAR no registry here serves): only the members Robolectric calls. Test classpath only. */
package androidx.test.runner.intent;

/** No intent stubber is ever loaded here, so started activities are never answered by one. */
public final class IntentStubberRegistry {
    private IntentStubberRegistry() {}

    public static boolean isLoaded() { return false; }
}
