/*
 * Runnable that calls two FlurryAgent steps on b, then posts an o task through b.n after
 * FlurryAgent.g, unless flag c is set.
 */
package com.flurry.android;

import android.content.Context;

final class c implements Runnable {
    private boolean c;
    final Context a;
    final FlurryAgent b;
    
    c(final FlurryAgent flurryAgent, final boolean skipDelay, final Context context) {
        b = flurryAgent;
        c = skipDelay;
        a = context;
    }
    
    @Override
    public final void run() {
        FlurryAgent.access$2500(b);
        b.i();
        // With c set, no o task is scheduled.
        if (!c) {
            b.n.postDelayed(new o(this), FlurryAgent.g);
        }
        if (FlurryAgent.l)
            b.U.b();
    }
}
