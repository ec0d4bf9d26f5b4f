/*
 * SAX handler for a root VAST document that picks a version-specific strategy when it meets a VAST
 * 2 or VAST 1 root element, then forwards every event to that strategy. Outside a root element,
 * events go to a strategy that does nothing. When the root closes, it keeps the strategy's
 * playlist and drops the strategy, so a later root in the same stream replaces the playlist.
 */
package com.elbenia.vastplayer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VastRootHandler extends DefaultHandler  {
    private static final VastRootStrategy NULL_STRATEGY = new NullRootStrategy();

    private Playlist playlist;
    private VastRootStrategy strategy = NULL_STRATEGY;

    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (Vast2Element.ROOT.equals(localName)) {
            // Clears any earlier result, so the playlist stays null if the document ends before
            // this root closes.
            playlist = null;
            strategy = new Vast2RootHandler();

        } else if (Vast1Element.ROOT.equals(localName)) {
            playlist = null;
            strategy = new Vast1RootHandler();
        }

        strategy.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        strategy.endElement(uri, localName, qName);

        // The strategy sees the closing root tag before its playlist is taken.
        if (Vast2Element.ROOT.equals(localName) || Vast1Element.ROOT.equals(localName)) {
            playlist = strategy.getPlaylist();
            strategy = NULL_STRATEGY;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        strategy.characters(ch, start, length);
    }
}
