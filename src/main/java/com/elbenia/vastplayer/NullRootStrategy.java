package com.elbenia.vastplayer;

import org.xml.sax.Attributes;

/**
 * Ignores events outside a root element.
 */
class NullRootStrategy implements VastRootStrategy {

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
  }

  @Override
  public void characters(char[] ch, int start, int length) {
  }

  @Override
  public Playlist getPlaylist() {
    return null;
  }
}
