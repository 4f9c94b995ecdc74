/*
 * Reports whether a category's normalized name contains an events, eventos or pay-per-view word.
 */
package com.sysalin.tv.aura;

public final class EventSignalPolicy {
  private EventSignalPolicy() {}
  public static boolean available(String category, String groups) { return ArenaPolicy.normalize(category == null ? "" : category).matches(".*\\b(eventos?|events?|ppv|pay per view)\\b.*"); }
}
