// Stand-in for the support library's LinearLayoutManager (recyclerview-v7 is not served): the
// vertical layout of the RecyclerView stand-in, scrolling it to a row and telling the first row
// shown whole. Only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            // The row goes to the top; the library scrolls only until it shows.
            recyclerView.scrollToRow(position);
        }
    }

    // The first row whose whole height is in view; -1 when none is
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
                View row = recyclerView.rows.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return -1;
    }
}
