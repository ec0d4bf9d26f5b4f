package com.elbenia.vastplayer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One linear ad of a playlist. The parsers fill the fields directly.
 */
public class LinearAd {
  String id;
  List<String> impressionUrls;
  List<String> errorUrls;
  List<String> clickTrackingUrls;
  List<MediaFile> mediaFiles;
  /**
   * Holds a list for every TrackingType from the start, so parsers can add without checking.
   */
  Map<TrackingType, List<String>> trackingUrls;
  String clickThroughUrl;
  String downstreamAdUrl;

  LinearAd() {
    impressionUrls = new ArrayList<String>();
    errorUrls = new ArrayList<String>();
    clickTrackingUrls = new ArrayList<String>();
    mediaFiles = new ArrayList<MediaFile>();
    trackingUrls = new EnumMap<TrackingType, List<String>>(TrackingType.class);
    for (TrackingType type : TrackingType.values()) {
      trackingUrls.put(type, new ArrayList<String>());
    }
  }

  public List<String> getImpressionUrls() {
    return impressionUrls;
  }

  public List<String> getErrorUrls() {
    return errorUrls;
  }

  public List<String> getTrackingUrls(TrackingType type) {
    return trackingUrls.get(type);
  }

  public List<String> getClickTrackingUrls() {
    return clickTrackingUrls;
  }

  public String getClickThroughUrl() {
    return clickThroughUrl;
  }

  public List<MediaFile> getMediaFiles() {
    return mediaFiles;
  }

  public boolean hasDownstreamAdUrl() {
    return downstreamAdUrl != null;
  }

  public String getDownstreamAdUrl() {
    return downstreamAdUrl;
  }

  public void clearDownstreamAdUrl() {
    downstreamAdUrl = null;
  }
}
