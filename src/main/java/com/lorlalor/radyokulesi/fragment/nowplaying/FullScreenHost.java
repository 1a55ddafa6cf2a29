package com.lorlalor.radyokulesi.fragment.nowplaying;

import android.app.Activity;
import android.view.Window;

interface FullScreenHost {
    /**
     * May return null; callers check before using it.
     */
    Activity getActivity2();
    Window getWindow();
    CharSequence getDefaultStateText();
}
