package androidx.activity.result;

import androidx.biometric.s_2;

import auth.AuthCallback;

public final class c {
    public final AuthCallback b;
    public final s_2 a;

    public c(s_2 biometric, AuthCallback callback) {
        this.a = biometric;
        this.b = callback;
    }
}
