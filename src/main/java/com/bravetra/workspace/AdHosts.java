/*
 * Classifies a URI as an ad or tracking request by its host and, for YouTube hosts, its path. The
 * host is lowercased and checked against a fixed list of ad domains, where each entry matches
 * itself or any of its subdomains. A YouTube host is flagged only for the listed stats, pagead,
 * ptracking or midroll paths.
 */
package com.bravetra.workspace;

import android.net.Uri;

import java.util.Locale;

final class AdHosts {
  private static final String[] HOSTS = {
    "doubleclick.net", "googlesyndication.com", "googleadservices.com",
    "adservice.google.com", "pagead2.googlesyndication.com", "tpc.googlesyndication.com",
    "ads.youtube.com", "imasdk.googleapis.com",
    "adnxs.com", "taboola.com", "outbrain.com", "criteo.com", "criteo.net",
    "amazon-adsystem.com", "adsrvr.org", "pubmatic.com", "rubiconproject.com",
    "openx.net", "moatads.com", "scorecardresearch.com", "zedo.com",
    "adform.net", "smartadserver.com", "media.net", "popads.net", "propellerads.com",
  };

  private AdHosts() {}

  static boolean isAd(Uri uri) {
    String host = uri.getHost();
    if (host == null) return false;
    host = host.toLowerCase(Locale.ROOT);
    for (String h : HOSTS) {
      // The dot prefix keeps a host that merely ends in the same letters from counting, so
      // "x.doubleclick.net" matches but "notdoubleclick.net" does not.
      if (host.equals(h) || host.endsWith("." + h)) return true;
    }
    if (host.endsWith("youtube.com")) {
      String p = uri.getPath() == null ? "" : uri.getPath();
      if (p.startsWith("/api/stats/ads") || p.startsWith("/pagead/")
          || p.startsWith("/ptracking") || p.equals("/get_midroll_info")) return true;
    }
    return false;
  }
}
