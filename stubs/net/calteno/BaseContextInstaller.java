// Stand-in for an outside SDK's base-context hook, called at start-up: it keeps the application it is given.
package net.calteno;

import android.app.Application;

public class BaseContextInstaller {
    private static Application installed;

    public static void install(Application application) {
        installed = application;
    }
}
