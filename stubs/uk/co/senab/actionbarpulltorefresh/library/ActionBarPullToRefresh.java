// Stands in for ActionBar-PullToRefresh (own small replacement): wires pullable children and a
// listener into a PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {
    /**
     * This stub ignores the activity, unlike the real library, whose wizard keeps it for use in
     * setup.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private int[] pullableIds = new int[0];
        private OnRefreshListener listener;

        public SetupWizard theseChildrenArePullable(int... ids) {
            pullableIds = ids;
            return this;
        }

        public SetupWizard listener(OnRefreshListener l) {
            listener = l;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(pullableIds, listener);
        }
    }
}
