package base;

import android.app.Application;

/**
 * The common base of the app's Application class.
 */
public class BaseApplication extends Application {
}
