/*
 * Finds the services that answer the androidx.ads.identifier.provider.GET_AD_ID intent and picks
 * one. a queries the package manager and, before API 24, keeps only the services whose package
 * passes d's flag check. e walks that list and keeps the best package by b. b ranks packages first
 * by whether c finds the HIGH_PRIORITY permission among the requested ones, then by earliest first
 * install time, then by the smaller package name.
 */
package h;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class e_2 {

  public static List<ServiceInfo> a(PackageManager pm) {
    // The query flag is set only on API 24 and later; on older releases the filtering is done
    // afterwards by d.
    List<ResolveInfo> resolveInfos = pm.queryIntentServices(new Intent("androidx.ads.identifier.provider.GET_AD_ID"), Build.VERSION.SDK_INT >= 24 ? 1048576 : 0);
    if (resolveInfos == null || resolveInfos.isEmpty()) {
      return Collections.emptyList();
    }
    List<ServiceInfo> services = new ArrayList<>();
    for (ResolveInfo resolveInfo : resolveInfos) {
      ServiceInfo serviceInfo = resolveInfo.serviceInfo;
      // Before API 24 only system apps are accepted as providers
      if (Build.VERSION.SDK_INT >= 24 || d(serviceInfo.packageName, pm)) {
        services.add(serviceInfo);
      }
    }
    return services;
  }

  /**
   * Returns true when pkgInfo beats the current best. For example, a package that requests
   * HIGH_PRIORITY but was installed later still beats an earlier one without it, because the
   * permission is compared first.
   */
  private static boolean b(PackageInfo pkgInfo, PackageInfo bestPkgInfo) {
    boolean hasHighPriorityPermission = c(pkgInfo);
    
    if (hasHighPriorityPermission != c(bestPkgInfo)) {
      return hasHighPriorityPermission;
    }
    
    if (pkgInfo.firstInstallTime != bestPkgInfo.firstInstallTime) {
      return pkgInfo.firstInstallTime < bestPkgInfo.firstInstallTime;
    }
    
    // A package compared with itself returns false here, so on a full tie the first one seen stays
    // chosen.
    return pkgInfo.packageName.compareTo(bestPkgInfo.packageName) < 0;
  }

  private static boolean c(PackageInfo pkgInfo) {
    String[] permissions = pkgInfo.requestedPermissions;
    if (permissions == null) {
      return false;
    }
    for (String perm : permissions) {
      if ("androidx.ads.identifier.provider.HIGH_PRIORITY".equals(perm)) {
        return true;
      }
    }
    return false;
  }

  private static boolean d(String packageName, PackageManager pm) {
    try {
      // Tests the lowest bit of the application flags; a package that can't be found counts as not
      // passing.
      return (pm.getApplicationInfo(packageName, 0).flags & 1) != 0;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Returns null when the list is empty or when no listed package can be found.
   */
  public static ServiceInfo e(List<ServiceInfo> services, PackageManager pm) {
    if (services.isEmpty()) {
      return null;
    }
    PackageInfo bestPkgInfo = null;
    ServiceInfo bestService = null;
    for (ServiceInfo service : services) {
      PackageInfo pkgInfo;
      try {
        pkgInfo = pm.getPackageInfo(service.packageName, 4096);
      } catch (PackageManager.NameNotFoundException e) {
        // Services whose package has disappeared since the query are skipped instead of ending the
        // search.
        continue;
      }
      if (bestPkgInfo == null || b(pkgInfo, bestPkgInfo)) {
        bestService = service;
        bestPkgInfo = pkgInfo;
      }
    }
    return bestService;
  }
}
