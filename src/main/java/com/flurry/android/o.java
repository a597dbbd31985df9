/*
 * Runnable that c posts; it passes c's FlurryAgent and Context to one agent call.
 */
package com.flurry.android;

final class o implements Runnable {
    private c a;
    
    o(final c task) {
        a = task;
    }
    
    @Override
    public final void run() {
        FlurryAgent.access$2400(a.b, a.a);
    }
}
