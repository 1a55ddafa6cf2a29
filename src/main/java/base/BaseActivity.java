package base;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

/**
 * Window set-up shared by the app's screens: edge-to-edge drawing on Android 10 and later, the
 * plain window below that, and the side padding for the horizontal system insets.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Lets the content draw behind the transparent status and navigation bars. The caller's insets
     * listener on root then pads the views; root is asked for a fresh inset pass.
     */
    protected void setupEdgeToEdgeWindow(Window window, View root) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (root != null) {
            ViewCompat.requestApplyInsets(root);
        }
    }

    /**
     * Before Android 10 the decor keeps fitting the system windows, so the bars keep their own
     * space and no insets need handling.
     */
    protected void setupLegacyWindow() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
    }

    /**
     * Pads root by the side insets (display cutout or navigation bar in landscape); top and bottom
     * padding are kept.
     */
    protected void applyHorizontalInsets(View root, int left, int right) {
        if (root != null) {
            root.setPadding(left, root.getPaddingTop(), right, root.getPaddingBottom());
        }
    }
}
