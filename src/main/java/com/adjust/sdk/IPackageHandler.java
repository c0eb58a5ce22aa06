/*
 * Contract for an activity-package handler: init takes an activity handler, context, enabled flag
 * and package sender; addPackage, updatePackages and flush act on packages.
 */
package com.adjust.sdk;

import android.content.Context;

import com.adjust.sdk.network.IActivityPackageSender;

public interface IPackageHandler {
    void a();
    void b();
    void c();
    void init(IActivityHandler activityHandler, Context context, boolean enabled, IActivityPackageSender packageSender);
    void addPackage(ActivityPackage activityPackage);
    void updatePackages(SessionParameters sessionParameters);
    void flush();
}
