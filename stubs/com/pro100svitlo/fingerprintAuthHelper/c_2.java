// A stand-in for the fingerprint helper's listener (com.pro100svitlo.fingerprintAuthHelper):
// a(success, errorCode, message) reports an authentication result, b(listening, lockoutMillis)
// reports the listening state. The stand-in helper d_2 never calls it.
package com.pro100svitlo.fingerprintAuthHelper;

public interface c_2 {
    void a(boolean success, int errorCode, CharSequence message);

    void b(boolean listening, long lockoutMillis);
}
