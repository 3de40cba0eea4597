/* Stand-in for the promote ad library, which is not served here: no network, no ads of its own. */
package com.cc.promote;

import android.app.Activity;
import android.widget.LinearLayout;

import com.cc.promote.model.PromoteInfo;

/** load keeps its listener and shows nothing. */
public class PromoteManager {
    public interface Listener {
        void onPromoteClicked(PromoteInfo info);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load(Activity activity, String placementId, LinearLayout container) {
    }

    public void clear() {
    }
}
