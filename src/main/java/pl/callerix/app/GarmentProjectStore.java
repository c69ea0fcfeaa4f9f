/*
 * Resolves the project folder under the app's private files directory, along with its assets,
 * exports and previews subfolders, and creates each one when it is missing.
 */
package pl.callerix.app;

import android.content.Context;

import java.io.File;

public final class GarmentProjectStore {
    private GarmentProjectStore() {}

    public static File root(Context context) {
        File root = new File(new File(context.getFilesDir(), "projects"), "mks3");
        // Every accessor creates missing folders on each call, so callers need not run ensure
        // first. previews has no accessor, and only ensure creates it.
        if (!root.exists()) root.mkdirs();
        return root;
    }

    public static File assets(Context context) {
        File dir = new File(root(context), "assets");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File exports(Context context) {
        File dir = new File(root(context), "exports");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static void ensure(Context context) {
        root(context);
        assets(context);
        exports(context);
        File previews = new File(root(context), "previews");
        if (!previews.exists()) previews.mkdirs();
    }
}
