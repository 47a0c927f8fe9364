/*
 * Plain JUnit checks, with no Android runtime, of the top-level rules MainActivity relies on:
 * episode input parsing, next-episode choice, 404 message filtering, watched-key labels, and
 * ProtectionPolicy's DNS and navigation checks. Each test probes values on both sides of a rule's
 * limits.
 */
package lol.w4ttz.jinxstheatre.beta

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules that the jobs rest on, grouped by rule. */
class RulesTest {
  @Test
  fun parseEpisodeInputTrimsAndSplitsLoadPlayAndInvalid() {
    // Season 0 is allowed, and an all-space episode means list the season.
    assertEquals(EpisodeInput.LoadSeason(0), parseEpisodeInput(" 0 ", "  "))
    assertEquals(EpisodeInput.Play(3, 9999), parseEpisodeInput("3", " 9999 "))
    assertEquals(EpisodeInput.Invalid, parseEpisodeInput("x", "1"))
    // 10000 is one past the season limit.
    assertEquals(EpisodeInput.Invalid, parseEpisodeInput("10000", ""))
    assertEquals(EpisodeInput.Invalid, parseEpisodeInput("1", "one"))
    // Episode 0 is rejected, as episodes start at 1.
    assertEquals(EpisodeInput.Invalid, parseEpisodeInput("1", "0"))
  }

  @Test
  fun nextEpisodeTakesLowestHigherNumberOrNull() {
    // The list is unsorted, so nextEpisode must find the lowest number above the current one
    // instead of taking the following item.
    val episodes = listOf(Episode(3, "c", null), Episode(5, "e", "2020-01-01"), Episode(2, "b", null))
    assertEquals(3, nextEpisode(episodes, 2)?.number)
    assertNull(nextEpisode(episodes, 5))
  }

  @Test
  fun episodeNotFoundMessagePassesKnownTextsOnly() {
    assertEquals("Series not found.", episodeNotFoundMessage("Series not found."))
    // Unknown and missing error texts both fall back to a fixed message that names the status.
    assertEquals("Episode service failed (HTTP 404).", episodeNotFoundMessage("Something else"))
    assertEquals("Episode service failed (HTTP 404).", episodeNotFoundMessage(null))
  }

  @Test
  fun watchedLabelAcceptsTwoAndThreePartKeysOnly() {
    assertEquals("Movie", watchedLabel("movie:42"))
    // Id 0 is rejected, for movies here and for series below.
    assertNull(watchedLabel("movie:0"))
    assertNull(watchedLabel("tv:7"))
    // The season is shown as written, so 02 stays S02.
    assertEquals("S02 E5", watchedLabel("7:02:5"))
    assertEquals("S0 E1", watchedLabel("7:0:1"))
    assertNull(watchedLabel("7:1:0"))
    // Season 10000 is out of range, the same limit parseEpisodeInput applies.
    assertNull(watchedLabel("7:10000:1"))
    assertNull(watchedLabel("0:1:1"))
    assertNull(watchedLabel("1:2:3:4"))
  }

  @Test
  fun adGuardDnsNeedsActiveAndMatchingHost() {
    // The host match ignores letter case.
    assertTrue(ProtectionPolicy.isAdGuardDnsActive(true, "DNS.AdGuard-DNS.com"))
    assertFalse(ProtectionPolicy.isAdGuardDnsActive(false, ProtectionPolicy.DNS_HOST))
    assertFalse(ProtectionPolicy.isAdGuardDnsActive(true, "dns.google"))
    assertFalse(ProtectionPolicy.isAdGuardDnsActive(true, null))
  }

  @Test
  fun playerNavigationNeedsHttpsAndAKnownHostAndPath() {
    assertTrue(ProtectionPolicy.isAllowedPlayerNavigation("https", "primesrc.me", "/embed/movie"))
    assertTrue(ProtectionPolicy.isAllowedPlayerNavigation("https", "primesrc.me", "/embed/tv"))
    assertTrue(ProtectionPolicy.isAllowedPlayerNavigation("https", "media-host.example", "/_api/player.php"))
    assertFalse(ProtectionPolicy.isAllowedPlayerNavigation("http", "primesrc.me", "/embed/tv"))
    assertFalse(ProtectionPolicy.isAllowedPlayerNavigation("https", "ads.example", "/embed/tv"))
    // A known host is allowed only its own paths.
    assertFalse(ProtectionPolicy.isAllowedPlayerNavigation("https", "media-host.example", "/embed/movie"))
    assertFalse(ProtectionPolicy.isAllowedPlayerNavigation("https", "primesrc.me", null))
  }
}
