/* Stand-in for the androidx.test monitor library (an AAR no registry here serves): only the members Robolectric calls. Test classpath only. */
package androidx.test.runner.intent;

/**
 * Lacks the real interface's callback methods.
 */
public interface IntentMonitor {}
