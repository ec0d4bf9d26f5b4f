/*
 * Element names of VAST 1.0 documents, kept as constants so parsing code compares tag names
 * against one spelling; Vast2AdHandlerDelegate, for one, matches the Ad element through AD.
 */
package com.elbenia.vastplayer;

/**
 * Constant values for features of the Vast 1.0 structure
 *
 */
public class Vast1Element {
  public static final String ROOT = "VideoAdServingTemplate";
  public static final String VAST_AD_TAG_URL = "VASTAdTagURL";
  public static final String AD = "Ad";
  public static final String IMPRESSION = "Impression";
  public static final String MEDIA_FILE = "MediaFile";
  public static final String CLICK_THROUGH = "ClickThrough";
  public static final String CLICK_TRACKING = "ClickTracking";
  public static final String ERROR = "Error";
  public static final String TRACKING = "Tracking";
  public static final String URL = "URL";

  private Vast1Element() {
  } // should not be instantiated
}
