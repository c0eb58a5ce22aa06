package com.adjust.sdk;

/**
 * Implementations must supply all six methods, since none has a default body.
 */
public interface c0 {
    void a();
    void b();
    void c(x owner, boolean enabled, com.adjust.sdk.d1.b_2 callback);
    void d();
    void e(c_2 item);
    void f(String first, String second);
}
