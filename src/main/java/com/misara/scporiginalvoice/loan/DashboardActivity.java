/*
 * Shows a two-column grid with one entry per label. Tapping an entry starts the screen at the same
 * index in SCREENS or, where that slot is null, opens the store link through GoogleplayMarketLink.
 * LABELS and SCREENS are read by the same index, so they must keep the same length and order.
 */
package com.misara.scporiginalvoice.loan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the app's entries, the player screens and the store link.
 */
public class DashboardActivity extends Activity {
    static final int SPAN_COUNT = 2;

    /**
     * Labels in grid order: entry i here pairs with entry i of SCREENS, and the array's length
     * sets the item count.
     */
    private static final int[] LABELS = {
            R.string.Audioplayer_1607281580_ac6116448b_title,
            R.string.Audioplayer_1607281582_fc04b5a44c_title,
            R.string.Audioplayer_1607281584_d2b877740e_title,
            R.string.Googleplay_1607281592_b0ccdc092e_title,
    };
    /** The screen each entry opens; null for the store link. */
    private static final Class<?>[] SCREENS = {
            Audioplayer_1607281580_ac6116448b.class,
            Audioplayer_1607281582_fc04b5a44c.class,
            Audioplayer_1607281584_d2b877740e.class,
            null,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        // The layout must hold a DetachingRecyclerView under this id, or the cast throws
        // ClassCastException.
        final DetachingRecyclerView grid = (DetachingRecyclerView) findViewById(R.id.dashboard_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(LABELS[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time rather than captured at bind time, so
                        // a tap follows the holder's current adapter position.
                        open(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return LABELS.length;
            }
        });
    }

    void open(int position) {
        if (SCREENS[position] != null) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new GoogleplayMarketLink().runIntent(this);
        }
    }
}
