/*
 * Robolectric tests of the dashboard grid. They cover each entry's click target, how the store
 * link falls back across installed handlers and manufacturer values, the span count
 * ColumnGridLayoutManager picks from width, and the adapter being dropped on detach. openedBy
 * clicks an entry and reports what started: the activity's class name, or the data URI when it has
 * no component, or null when nothing started.
 */
package com.misara.scporiginalvoice.loan;

import static com.misara.scporiginalvoice.loan.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final String APP = "com.misara.scporiginalvoice.loan";

    private static DashboardActivity dashboard() {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        // Laying the grid out at 480 by 800 binds its view holders, so
        // findViewHolderForAdapterPosition finds them; without layout none would exist.
        dashboard.findViewById(R.id.dashboard_grid).layout(0, 0, 480, 800);
        return dashboard;
    }

    /**
     * Makes the package manager resolve a VIEW intent for exactly this URL; without this, no
     * activity resolves for it.
     */
    private static void installAppFor(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Store";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    private static String openedBy(DashboardActivity dashboard, int entry) {
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        grid.findViewHolderForAdapterPosition(entry).itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // Explicit intents give a class name and store links give a URI, so callers compare
        // against either.
        return started == null ? null : started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString();
    }

    @Test
    public void eachEntryOpensItsPlayerOrTheStorePage() {
        DashboardActivity dashboard = dashboard();
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        assertEquals(DashboardActivity.SPAN_COUNT, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(Audioplayer_1607281580_ac6116448b.class.getName(), openedBy(dashboard, 0));
        assertEquals(Audioplayer_1607281582_fc04b5a44c.class.getName(), openedBy(dashboard, 1));
        assertEquals(Audioplayer_1607281584_d2b877740e.class.getName(), openedBy(dashboard, 2));
        // Entry 3 opens the market URI only once a handler for it is installed.
        installAppFor("market://details?id=" + APP);
        assertEquals("market://details?id=" + APP, openedBy(dashboard, 3));
    }

    @Test
    public void theStoreLinkFallsBackToTheWebThenSaysItCannotOpen() {
        DashboardActivity dashboard = dashboard();
        // With no handler for any store URI, the link starts nothing and shows a toast instead.
        assertNull(openedBy(dashboard, 3));
        assertEquals("Unable to open the store page", ShadowToast.getTextOfLatestToast());
        installAppFor("http://play.google.com/store/apps/details?id=" + APP);
        // Once the web URL has a handler, entry 3 opens it.
        assertEquals("http://play.google.com/store/apps/details?id=" + APP, openedBy(dashboard, 3));
    }

    @Test
    public void theStoreLinkFollowsAmazonAndAlternativeStores() {
        DashboardActivity dashboard = dashboard();
        // Changing the manufacturer value switches which store URI the link tries.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        installAppFor("amzn://apps/android?p=" + APP);
        assertEquals("amzn://apps/android?p=" + APP, openedBy(dashboard, 3));
        assertEquals("", MarketUtils.getAmazonAppPath("developer?id=Someone"));

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        // With this manufacturer the handler installed above is not used, so nothing opens until
        // the appmarket URI has one.
        assertNull(openedBy(dashboard, 3));
        installAppFor("appmarket://details?id=" + APP);
        assertEquals("appmarket://details?id=" + APP, openedBy(dashboard, 3));
    }

    /** A grid attached before it has a width, then laid out 1600 px wide. */
    private static int spanCountAfterLayout(int spanCount) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The layout manager is set before the grid has any width, so this shows the span count is
        // worked out once layout gives it 1600 px.
        RecyclerView grid = new DetachingRecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, spanCount));
        activity.setContentView(grid, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling runs the pending layout pass that gives the grid its width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, grid.getWidth());
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void aPhoneKeepsTheGivenSpanCount() {
        // On the default configuration the given count stays, even at 1600 px wide.
        assertEquals(3, spanCountAfterLayout(3));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void aTabletTakesTheSpanCountWhoseColumnsComeNearestTheTarget() {
        // target 1280 / 3 = 426 px: 3 columns of 533 differ by 107, 4 of 400 by 26, 5 of 320 by 106
        assertEquals(4, spanCountAfterLayout(3));
    }

    @Test
    public void theGridDropsItsAdapterWhenItLeavesTheWindow() {
        DashboardActivity dashboard = dashboard();
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }
}
