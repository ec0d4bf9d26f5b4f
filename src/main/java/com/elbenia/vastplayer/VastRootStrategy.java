/*
 * SAX callbacks without checked exceptions, plus getPlaylist, which is read once the root element
 * has ended.
 */
package com.elbenia.vastplayer;

import org.xml.sax.Attributes;

interface VastRootStrategy {

    void startElement(String uri, String localName, String qName, Attributes attributes);

    void endElement(String uri, String localName, String qName);

    void characters(char[] ch, int start, int length);

    Playlist getPlaylist();
}
