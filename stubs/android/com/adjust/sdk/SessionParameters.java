/** Stand-in for Adjust (ads measurement; its SDK is an AAR that Maven puts on no class path): a type that IPackageHandler names; nothing more is used. */
package com.adjust.sdk;

public class SessionParameters {
}
