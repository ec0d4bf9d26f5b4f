package com.elbenia.vastplayer;

import org.xml.sax.Attributes;

/**
 * Reads a VAST 1 document. Each Ad, InLine or Wrapper, becomes a LinearAd filled by the VAST 1
 * single ad reading.
 */
class Vast1RootHandler implements VastRootStrategy {
  private final Playlist playlist = new Playlist();
  private final Vast1SingleAdStrategy adStrategy = new Vast1SingleAdStrategy();

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (Vast1Element.AD.equals(localName)) {
      LinearAd linearAd = new LinearAd();
      playlist.linearAds.add(linearAd);
      adStrategy.setAd(linearAd);
    }
    adStrategy.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    adStrategy.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    adStrategy.characters(ch, start, length);
  }

  @Override
  public Playlist getPlaylist() {
    return playlist;
  }
}
