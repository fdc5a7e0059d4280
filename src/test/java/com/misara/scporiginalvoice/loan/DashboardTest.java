package com.misara.scporiginalvoice.loan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void eachEntryOpensItsScreen() {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        assertEquals(4, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audioplayer_1607281582_fc04b5a44c.class.getName(), started.getComponent().getClassName());
    }
}
