/*
 * Passes each SAX event of a VAST 2 document straight to one Vast2AdHandlerDelegate, which fills
 * the LinearAd handed in through setAd. It creates no ads and builds no playlist of its own, and
 * getAd reads back whatever ad the delegate currently holds.
 */
package com.elbenia.vastplayer;

import org.xml.sax.Attributes;

/**
 * Fills the given ad from a VAST 2 document through the delegate.
 */
class Vast2SingleAdStrategy implements SingleAdStrategy {
  private final Vast2AdHandlerDelegate delegate = new Vast2AdHandlerDelegate();

  @Override
  public void setAd(LinearAd linearAd) {
    delegate.setLinearAd(linearAd);
  }

  @Override
  public LinearAd getAd() {
    return delegate.getLinearAd();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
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
}
