/*
 * Holds pure checks on an active DNS hostname and on player navigation URLs; callers pass in parts
 * that are already parsed.
 */
package lol.w4ttz.jinxstheatre.beta

object ProtectionPolicy {
  const val DNS_HOST = "dns.adguard-dns.com"

  /**
   * True only when active is true and the hostname matches, ignoring case; a null hostname never
   * matches.
   */
  fun isAdGuardDnsActive(active: Boolean, hostname: String?) =
    active && hostname.equals(DNS_HOST, ignoreCase = true)

  /**
   * Needs an exact https scheme, host and path, so any null part fails.
   */
  fun isAllowedPlayerNavigation(scheme: String?, host: String?, path: String?) =
    scheme == "https" &&
      ((host == "media-host.example" && path == "/_api/player.php") ||
        (host == "primesrc.me" && (path == "/embed/movie" || path == "/embed/tv")))
}
