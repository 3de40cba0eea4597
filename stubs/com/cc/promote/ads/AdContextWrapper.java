/* Stand-in for the promote ad library, which is not served here: no network, no ads of its own. */
package com.cc.promote.ads;

import android.content.Context;
import android.content.ContextWrapper;

public class AdContextWrapper extends ContextWrapper {
    public AdContextWrapper(Context base) {
        super(base);
    }
}
