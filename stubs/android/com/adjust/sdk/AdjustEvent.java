/** Stand-in for Adjust (ads measurement; its SDK is an AAR that Maven puts on no class path): an event with its token and revenue; measures nothing. */
package com.adjust.sdk;

public class AdjustEvent {
    public AdjustEvent(String eventToken) {
    }

    public void setRevenue(double revenue, String currency) {
    }
}
