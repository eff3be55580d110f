// Stands in for ActionBar-PullToRefresh (own small replacement): a layout around a list; pulling a
// pullable child down from its top starts a refresh (a progress bar shows and the listener is
// called) until setRefreshComplete().
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private int[] pullableIds = new int[0];
    private OnRefreshListener listener;
    private final ProgressBar header;
    private boolean refreshing;
    private View pulled;
    private float downY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        header.setIndeterminate(true);
        header.setVisibility(GONE);
    }

    /** Called by ActionBarPullToRefresh.SetupWizard.setup. */
    public void setup(int[] ids, OnRefreshListener l) {
        pullableIds = ids;
        listener = l;
        if (header.getParent() == null) {
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    public void setRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pulled = pullableAt((int) ev.getX(), (int) ev.getY());
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pulled != null && !refreshing
                && ev.getY() - downY > 80 * getResources().getDisplayMetrics().density) {
            refreshing = true;
            header.setVisibility(VISIBLE);
            if (listener != null) {
                listener.onRefreshStarted(pulled);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The pullable child under (x, y) if it is scrolled to its top, else null. */
    private View pullableAt(int x, int y) {
        for (int id : pullableIds) {
            View v = findViewById(id);
            if (v != null && v.isShown() && !v.canScrollVertically(-1)) {
                Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
                offsetDescendantRectToMyCoords(v, r);
                if (r.contains(x, y)) {
                    return v;
                }
            }
        }
        return null;
    }
}
