/*
 * Holds linear ads in order; callers get a read-only view, while same-package code fills linearAds
 * directly.
 */
package com.elbenia.vastplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {
  List<LinearAd> linearAds;
  Playlist() {
    this.linearAds = new ArrayList<LinearAd>();
  }

  public List<LinearAd> getLinearAds() {
    return Collections.unmodifiableList(linearAds);
  }

}
