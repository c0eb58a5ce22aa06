/*
 * Contract set up by init with an activity handler, enabled flag and package sender; it sends
 * click packages and preinstall payloads.
 */
package com.adjust.sdk;

import com.adjust.sdk.network.IActivityPackageSender;

public interface ISdkClickHandler {
    void a();
    void b();
    void init(IActivityHandler activityHandler, boolean enabled, IActivityPackageSender packageSender);
    void d();
    void sendSdkClick(ActivityPackage activityPackage);
    void sendPreinstallPayload(String first, String second);
}
