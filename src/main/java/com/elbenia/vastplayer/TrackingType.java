package com.elbenia.vastplayer;

/**
 * The tracking events of a linear ad, with the event attribute VAST gives each.
 */
public enum TrackingType {
  START("start"),
  FIRST_QUARTILE("firstQuartile"),
  MIDPOINT("midpoint"),
  THIRD_QUARTILE("thirdQuartile"),
  COMPLETE("complete");

  private final String vastValue;

  TrackingType(String vastValue) {
    this.vastValue = vastValue;
  }

  /**
   * Throws IllegalArgumentException for any other event, null included.
   */
  public static TrackingType fromVastValue(String vastValue) {
    for (TrackingType type : values()) {
      if (type.vastValue.equals(vastValue)) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown tracking event: " + vastValue);
  }
}
