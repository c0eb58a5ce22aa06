/** Stand-in for Adjust (ads measurement; its SDK is an AAR that Maven puts on no class path): a type that a0 and c0 name; nothing more is used. */
package com.adjust.sdk;

public class y0 {
}
