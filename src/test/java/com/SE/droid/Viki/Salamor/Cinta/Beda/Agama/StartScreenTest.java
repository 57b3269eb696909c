/*
 * Checks the launcher list, the up navigation back to it, the entry id each screen resolves, and
 * Glide's decode format. The Glide test clears Glide's singleton through its private tearDown both
 * before and after. That way the instance it checks is built fresh for the application, and no
 * other test sees it.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void launcherListsTheThreeScreensAndOpensTheTappedOne() {
        // With checkActivities on, Robolectric rejects intents that no declared activity can take,
        // so each click below also proves its target is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The list is expected to be the first child of the content view.
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = {"Playlist One", "Playlist Two", "Custom Page"};
        Class<?>[] screens = {Audio454343.class, Audio454368.class, Custompage764703.class};
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            // Each click must start the screen at the same position; the titles and screens arrays
            // are kept in launcher order.
            shadowOf(list).performItemClick(i);
            assertEquals(screens[i].getName(),
                    shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void upOnAScreenReturnsToTheLauncher() {
        // The raw Class array forces an unchecked conversion on the loop variable. Only two of the
        // three screens are covered.
        for (Class<? extends AppCompatActivity> screen : new Class[]{Custompage764703.class, Audio454343.class}) {
            AppCompatActivity activity = Screens.start(screen).get();
            assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            ShadowActivity shadow = shadowOf(activity);
            // clickMenuItem returns true only if the screen handled home. The up intent must
            // target StartActivity with CLEAR_TOP, and the screen must finish itself.
            assertTrue(shadow.clickMenuItem(android.R.id.home));
            Intent up = shadow.getNextStartedActivity();
            assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void eachScreenResolvesTheIdOfItsStartScreenEntryAndThatEntrysTitle() {
        Audio454343 one = Screens.start(Audio454343.class).get();
        Audio454368 two = Screens.start(Audio454368.class).get();
        Custompage764703 page = Screens.start(Custompage764703.class).get();
        // The three screens keep their resolved id in differently named fields. Each id must equal
        // its launcher position, 0 to 2, and map back to the screen's own title.
        int[] ids = {one.appColor, two.activityId, page.pageId};
        Activity[] screens = {one, two, page};
        for (int i = 0; i < 3; i++) {
            assertEquals(i, ids[i]);
            assertEquals(screens[i].getTitle(), ActivityIdResolver.getActivityTitle(screens[i], ids[i]));
        }
        // An id with no entry, here -1, is expected to yield an empty title.
        assertEquals("", ActivityIdResolver.getActivityTitle(page, -1));
    }

    @Test
    public void glideBuiltForTheAppUsesTheModulesDecodeFormat() throws Exception {
        // tearDown and getDecodeFormat are private members of Glide, reached by reflection.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        try {
            Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
            format.setAccessible(true);
            // Glide.get builds the instance for the application, and its decode format must be
            // PREFER_ARGB_8888.
            assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
        } finally {
            tearDown.invoke(null);
        }
    }
}
