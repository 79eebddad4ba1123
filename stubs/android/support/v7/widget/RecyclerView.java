// Stand-in for the support library's RecyclerView (recyclerview-v7 is not served): a vertical
// list that creates and binds a row for every position (no recycling), held in a LinearLayout
// inside a ScrollView so it scrolls when taller than itself. Only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    // The rows, one child per adapter position
    final LinearLayout rows;
    private Adapter adapter;
    private LayoutManager layoutManager;
    // Row to scroll to once the rows are laid out; -1 = none
    private int pendingScrollPosition = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // Every row is kept, so there is nothing for a fixed size to spare.
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        // The library throws when the manager is on another RecyclerView; this stub just takes it.
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    // Creates and binds a row for each position of the adapter
    @SuppressWarnings("unchecked")
    void rebuildRows() {
        rows.removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            rows.addView(holder.itemView);
            adapter.onBindViewHolder(holder, position);
        }
    }

    // Scrolls to the top of the row, now if laid out, else at the next layout
    void scrollToRow(int position) {
        View row = rows.getChildAt(position);
        if (row != null && !isLayoutRequested()) {
            scrollTo(0, row.getTop());
        } else {
            pendingScrollPosition = position;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition >= 0) {
            // Like the real one, a position past the rows is dropped.
            View row = rows.getChildAt(pendingScrollPosition);
            pendingScrollPosition = -1;
            if (row != null) {
                scrollTo(0, row.getTop());
            }
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        // Rebuilds the rows of the RecyclerView this adapter is set on
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebuilt at once, where the library waits for the next layout.
                recyclerView.rebuildRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
