/** Stand-in for Adjust (ads measurement; its SDK is an AAR that Maven puts on no class path): a type that IPackageHandler and ISdkClickHandler name; nothing more is used. */
package com.adjust.sdk;

public interface IActivityHandler {
}
