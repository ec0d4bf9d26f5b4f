package com.elbenia.vastplayer;

import org.xml.sax.Attributes;

/**
 * Ignores events outside a root element.
 */
class NullSingleAdStrategy implements SingleAdStrategy {

  @Override
  public void setAd(LinearAd linearAd) {
  }

  @Override
  public LinearAd getAd() {
    return null;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
  }

  @Override
  public void characters(char[] ch, int start, int length) {
  }
}
