/*
 * SAX handler that adds a downstream VAST document to an existing LinearAd. setAd must be called
 * before parsing; at a VAST 2 or VAST 1 root it creates the matching strategy and hands it the ad,
 * forwards every event, and drops back to a do-nothing strategy when the root closes. The caller
 * clears the ad after each parse.
 */
package com.elbenia.vastplayer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VastSingleAdHandler extends DefaultHandler {
    private static final SingleAdStrategy NULL_STRATEGY = new NullSingleAdStrategy();

    private LinearAd ad;
    private SingleAdStrategy strategy = NULL_STRATEGY;

    /**
     * Also passes the ad to the current strategy, so clearing it with null reaches the active
     * strategy as well.
     */
    public void setAd(LinearAd ad) {
        this.ad = ad;
        strategy.setAd(ad);
    }

    public LinearAd getAd() {
        return ad;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The new strategy gets the ad right away, before it sees the root's start tag.
        if (Vast2Element.ROOT.equals(localName)) {
            strategy = new Vast2SingleAdStrategy();
            strategy.setAd(ad);

        } else if (Vast1Element.ROOT.equals(localName)) {
            strategy = new Vast1SingleAdStrategy();
            strategy.setAd(ad);
        }
        strategy.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        strategy.endElement(uri, localName, qName);

        if (Vast2Element.ROOT.equals(localName) || Vast1Element.ROOT.equals(localName)) {
            strategy = NULL_STRATEGY;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        strategy.characters(ch, start, length);
    }
}
