package com.elbenia.vastplayer;

/**
 * Constant values for features of the Vast 2 structure
 *
 */
public class Vast2Element {
  /**
   * Root element name in VAST 2. VAST 1 documents use Vast1Element.ROOT instead.
   */
  public static final String ROOT = "VAST";

  private Vast2Element() {} // should not be instantiated
}
