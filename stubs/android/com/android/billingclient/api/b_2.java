/**
 * Stand-in for the Play Billing client (Play Billing is not served by any Maven registry here): only
 * the members this app calls. It answers unpaid: a purchase flow the app launches ends as cancelled
 * by the user, and nothing is ever bought by the app's own calls. Only a test's call delivers a
 * purchase: {@link #deliverPurchase} on the client (reach the app's one with {@link #latest}). Every
 * answer comes after the caller returns, posted to the main Looper; answers still pending when the
 * connection ends are dropped.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b_2 {
    private static final List<Purchase> held = new ArrayList<>();
    private static b_2 latest;

    private final j purchasesListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ended;

    private b_2(j purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** New client builder. */
    public static a_2 d(Context context) {
        return new a_2();
    }

    public static final class a_2 {
        private j purchasesListener;

        private a_2() {
        }

        /** Enable pending purchases: nothing to do here. */
        public a_2 b() {
            return this;
        }

        /** Purchases-updated listener. */
        public a_2 c(j purchasesListener) {
            this.purchasesListener = purchasesListener;
            return this;
        }

        public b_2 a() {
            latest = new b_2(purchasesListener);
            return latest;
        }
    }

    /** Start connection: setup finishes ok. */
    public void g(d_2 listener) {
        later(() -> listener.a(new f(0)));
    }

    /** Launch the purchase flow: it starts ok, then ends as cancelled by the user (code 1). */
    public f c(Activity activity, e_2 params) {
        later(() -> purchasesListener.c(new f(1), null));
        return new f(0);
    }

    /** Query product details: one per product id asked for. */
    public void f(k params, l listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String id : params.productIds) {
            details.add(new SkuDetails(id));
        }
        later(() -> listener.a(new f(0), details));
    }

    /** Query existing purchases: those held and not yet consumed. */
    public void e(String type, i listener) {
        later(() -> listener.a(new f(0), new ArrayList<>(held)));
    }

    /** Consume: the purchase with this token is no longer held. */
    public void a(g params, h listener) {
        held.removeIf(p -> p.e().equals(params.purchaseToken));
        later(() -> listener.a(new f(0), params.purchaseToken));
    }

    /** End connection. */
    public void b() {
        ended = true;
    }

    /** For tests: the client built last, i.e. the app's own. */
    public static b_2 latest() {
        return latest;
    }

    /** For tests: reports p to this client's purchases-updated listener as bought (code 0), and holds it until consumed. */
    public void deliverPurchase(Purchase p) {
        held.add(p);
        later(() -> purchasesListener.c(new f(0), Collections.singletonList(p)));
    }

    /** For tests: forgets held purchases and the latest client. */
    public static void reset() {
        held.clear();
        latest = null;
    }

    private void later(Runnable answer) {
        handler.post(() -> {
            if (!ended) {
                answer.run();
            }
        });
    }
}
