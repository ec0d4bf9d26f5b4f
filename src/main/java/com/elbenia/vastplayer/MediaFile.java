package com.elbenia.vastplayer;

/**
 * One media file of a linear ad. The parsers fill the fields directly.
 */
public class MediaFile {
  String id;
  String mimeType;
  String url;

  public String getMimeType() {
    return mimeType;
  }
}
