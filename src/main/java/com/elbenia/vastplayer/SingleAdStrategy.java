/*
 * Contract for per-ad SAX handling: setAd and getAd pass the ad being filled, and the three
 * callbacks mirror SAX's element and text events.
 */
package com.elbenia.vastplayer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

interface SingleAdStrategy {

  void setAd(LinearAd linearAd);

  LinearAd getAd();

  void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException;

  void endElement(String uri, String localName, String qName);

  void characters(char[] ch, int start, int length);
}
