// Stand-in for an outside SDK's app manager, called at start-up: it keeps the application it is given.
package net.calteno;

import android.app.Application;

public class AppManager {
    private static final AppManager instance = new AppManager();
    private Application application;

    public static AppManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        this.application = application;
    }
}
