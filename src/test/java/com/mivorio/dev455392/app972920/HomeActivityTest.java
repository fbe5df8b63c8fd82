/*
 * Checks that the home activity lists the web page under its title and that tapping that row
 * starts the page. The row is found by the page's class name in the home_page_classes array.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homePageStartsAndOpensATappedPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting an activity the manifest does not declare now fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The list is expected to be the first child of the content root.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The row index comes from the class-name array, so the test relies on the title list
        // sharing that array's order.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_page_classes))
                .indexOf(Custompage869424.class.getName());
        assertEquals(home.getString(R.string.Custompage869424_activity_title), list.getItemAtPosition(row));
        // performItemClick takes view, position and id; the row number serves as all three.
        list.performItemClick(list.getChildAt(row), row, row);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Custompage869424.class.getName(), started.getComponent().getClassName());
    }
}
