/*
 * Gives the full-screen player controller its activity, window and default player-state text.
 */
package com.lorlalor.radyokulesi.fragment.nowplaying;

import android.app.Activity;
import android.view.Window;

interface FullScreenHost {
    Activity getHostActivity();
    Window getWindow();
    CharSequence getDefaultStateText();
}
