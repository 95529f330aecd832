// A stand-in for the fingerprint helper (com.pro100svitlo.fingerprintAuthHelper) on a device with
// no fingerprint hardware and none enrolled: both checks answer false, listening does nothing and
// the listener is never called.
package com.pro100svitlo.fingerprintAuthHelper;

import android.content.Context;
import android.os.Bundle;

public class d_2 {
    private d_2() {
    }

    // Fingerprint hardware present.
    public boolean d() {
        return false;
    }

    // A fingerprint enrolled.
    public boolean b() {
        return false;
    }

    // Start listening.
    public void l() {
    }

    // Stop listening.
    public void m() {
    }

    // Release.
    public void h() {
    }

    // Restore state.
    public void i(Bundle savedInstanceState) {
    }

    // Save state.
    public void j(Bundle outState) {
    }

    // Builder: new a(context, listener), then i(timeoutMillis), g(keyName), h(logging), a() builds.
    public static class a {
        public a(Context context, c_2 listener) {
        }

        public a i(long timeoutMillis) {
            return this;
        }

        public a g(String keyName) {
            return this;
        }

        public a h(boolean logging) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
