package com.melsano.wannaone;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Identity of this app as a station. The station id is the resource id of the app's label, so
 * getStationName turns the id back into the name.
 */
public final class AppInfo {
    private AppInfo() {}

    public static int getStationId(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.labelRes != 0 ? info.labelRes : R.string.app_name;
    }

    public static String getStationName(Context context, int id) {
        if (id != -1 && id != 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
