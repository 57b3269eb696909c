package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.Activity;
import android.content.Context;

/**
 * A screen's id is the index of its entry on the start screen (R.array.start_screen_classes);
 * the entry's title (R.array.start_screen_titles) is the title for that id.
 */
public class ActivityIdResolver {

    /** The index of the activity's entry on the start screen, or -1 if it has none. */
    public static int getActivityId(Activity activity) {
        String[] classes = activity.getResources().getStringArray(R.array.start_screen_classes);
        String name = activity.getClass().getName();
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the start screen's entry with this id, or "" if there is no such entry. */
    public static String getActivityTitle(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.start_screen_titles);
        return id >= 0 && id < titles.length ? titles[id] : "";
    }
}
