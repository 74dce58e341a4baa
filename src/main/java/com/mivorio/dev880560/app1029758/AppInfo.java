package com.mivorio.dev880560.app1029758;

import android.content.Context;

/** The application's own label. */
final class AppInfo {
    private AppInfo() {
    }

    /** @return the resource id of the application's label */
    static int getDefaultResId(Context context) {
        // labelRes is 0 when the label is not a resource, and getText(context, 0) then throws.
        return context.getApplicationInfo().labelRes;
    }

    /** @return the text of the resource resId */
    static String getText(Context context, int resId) {
        return context.getString(resId);
    }
}
