package com.elbenia.vastplayer;

import org.xml.sax.Attributes;

/**
 * Reads a VAST 2 document. Each Ad, InLine or Wrapper, becomes a LinearAd filled by the delegate.
 */
class Vast2RootHandler implements VastRootStrategy {
  private final Playlist playlist = new Playlist();
  private final Vast2AdHandlerDelegate delegate = new Vast2AdHandlerDelegate();

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (Vast1Element.AD.equals(localName)) {
      // The ad exists before the delegate sees its start tag, which carries the id.
      LinearAd linearAd = new LinearAd();
      playlist.linearAds.add(linearAd);
      delegate.setLinearAd(linearAd);
    }
    delegate.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    delegate.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    delegate.characters(ch, start, length);
  }

  @Override
  public Playlist getPlaylist() {
    return playlist;
  }
}
