/*
 * Fills one LinearAd from the SAX events of a VAST 2 ad, taking each start, end and text event in
 * turn. Two stacks grow and shrink together, one entry per open element, so text is collected for
 * the innermost element only. setLinearAd must be called before parsing starts, since the
 * callbacks write straight into that ad.
 */
package com.elbenia.vastplayer;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Delegate to handle parsing VAST 2
 *
 */
public class Vast2AdHandlerDelegate {
  private Stack<String> nodes;
  private Stack<StringBuilder> characterDatas;
  private TrackingType trackingType;
  private MediaFile mediaFile;
  private LinearAd linearAd;

  public Vast2AdHandlerDelegate() {
    nodes = new Stack<String>();
    characterDatas = new Stack<StringBuilder>();

  }

  public void setLinearAd(LinearAd linearAd) {
    this.linearAd = linearAd;
  }

  public LinearAd getLinearAd() {
    return linearAd;
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    nodes.push(localName);
    characterDatas.push(new StringBuilder());
    if (localName.equals(Vast1Element.AD)) {
      // An empty or missing id leaves the ad's existing id unchanged.
      String id = attributes.getValue("", "id");
      if (id != null && id.length() > 0) {
        linearAd.id = id;
      }
    } else if (localName.equals("Tracking")) {
      // tracking events for a linear creative
      String event = attributes.getValue("", "event");
      try {
        // An unknown event name leaves trackingType null, so endElement drops that URL.
        trackingType = TrackingType.fromVastValue(event);
      } catch (IllegalArgumentException ignore) {
      }
    } else if (localName.equals("MediaFile")) {
      mediaFile = new MediaFile();
      mediaFile.id = attributes.getValue("", "id");
      mediaFile.mimeType = attributes.getValue("", "type");

    }
  }

  public void endElement(String uri, String localName, String qName) {
    // Remove this node
    nodes.pop();
    StringBuilder sb = characterDatas.pop();
    // Trimmed, so whitespace and line breaks around a URL in the XML are dropped.
    String characterData = sb.toString().trim();

    if ("Impression".equals(localName)) {
      linearAd.impressionUrls.add(characterData);
    } else if ("Error".equals(localName)) {
      linearAd.errorUrls.add(characterData);
    } else if ("Tracking".equals(localName)) {
      // unknown tracking events are skipped
      if (trackingType != null) {
        // Expects trackingUrls to hold a list for every TrackingType.
        linearAd.trackingUrls.get(trackingType).add(characterData);
      }
      trackingType = null;
    } else if ("ClickThrough".equals(localName)) {
      linearAd.clickThroughUrl = characterData;
    } else if ("ClickTracking".equals(localName)) {
      linearAd.clickTrackingUrls.add(characterData);
    } else if (localName.equals("MediaFile")) {
      mediaFile.url = characterData;
      linearAd.mediaFiles.add(mediaFile);
      mediaFile = null; // clear out the state
    } else if ("VASTAdTagURI".equals(localName)) {
      linearAd.downstreamAdUrl = characterData;
    }
  }

  public void characters(char[] ch, int start, int length) {
    // Text may arrive in several chunks per element; each is appended to the builder of the
    // innermost open element.
    characterDatas.peek()
      .append(ch, start, length);
  }
}
