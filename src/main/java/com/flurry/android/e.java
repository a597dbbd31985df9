/*
 * Runnable that calls access$2000 only while the agent's q_2 is false, then always calls
 * access$2100 with the Context and stored boolean.
 */
package com.flurry.android;

import android.content.Context;

final class e implements Runnable {
    private FlurryAgent c;
    private Context a;
    private boolean b;
    
    e(final FlurryAgent flurryAgent, final Context context, final boolean forceRefresh) {
        c = flurryAgent;
        a = context;
        b = forceRefresh;
    }
    
    @Override
    public final void run() {
        if (!c.q_2)
            FlurryAgent.access$2000(c, a);
        FlurryAgent.access$2100(c, a, b);
    }
}
