package com.adjust.sdk;

import android.content.Context;

/**
 * Implementations must supply all seven methods, since none has a default body.
 */
public interface a0 {
    void a();
    void b();
    void c();
    void d(x owner, Context context, boolean enabled, com.adjust.sdk.d1.b_2 callback);
    void e(c_2 item);
    void f(y0 value);
    void flush();
}
