/** Stand-in for Adjust (ads measurement; its SDK is an AAR that Maven puts on no class path): a callback type that IPackageHandler and ISdkClickHandler name; nothing more is used. */
package com.adjust.sdk.network;

public interface IActivityPackageSender {
}
