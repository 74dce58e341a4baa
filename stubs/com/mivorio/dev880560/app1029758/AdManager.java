// Stand-in for the app's ad wrapper (no ad service is part of this build): shows no ad.
package com.mivorio.dev880560.app1029758;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into layout; the layout stays empty. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads when a screen comes back. */
    static void onRestart() {
    }
}
