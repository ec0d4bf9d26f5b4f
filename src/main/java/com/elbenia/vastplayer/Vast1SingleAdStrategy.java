package com.elbenia.vastplayer;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Fills the given ad from a VAST 1 document. Every value sits in a URL element, and the element
 * around that URL says what it is.
 */
class Vast1SingleAdStrategy implements SingleAdStrategy {
  /**
   * One entry per open element, as in Vast2AdHandlerDelegate.
   */
  private Stack<String> nodes = new Stack<String>();
  private Stack<StringBuilder> characterDatas = new Stack<StringBuilder>();
  private TrackingType trackingType;
  private MediaFile mediaFile;
  private LinearAd linearAd;

  @Override
  public void setAd(LinearAd linearAd) {
    this.linearAd = linearAd;
  }

  @Override
  public LinearAd getAd() {
    return linearAd;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    nodes.push(localName);
    characterDatas.push(new StringBuilder());
    if (Vast1Element.AD.equals(localName)) {
      String id = attributes.getValue("", "id");
      if (id != null && id.length() > 0) {
        linearAd.id = id;
      }
    } else if (Vast1Element.TRACKING.equals(localName)) {
      try {
        trackingType = TrackingType.fromVastValue(attributes.getValue("", "event"));
      } catch (IllegalArgumentException ignore) {
      }
    } else if (Vast1Element.MEDIA_FILE.equals(localName)) {
      mediaFile = new MediaFile();
      mediaFile.id = attributes.getValue("", "id");
      mediaFile.mimeType = attributes.getValue("", "type");
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    nodes.pop();
    String characterData = characterDatas.pop().toString().trim();

    if (Vast1Element.URL.equals(localName)) {
      String parent = nodes.isEmpty() ? "" : nodes.peek();
      if (Vast1Element.IMPRESSION.equals(parent)) {
        linearAd.impressionUrls.add(characterData);
      } else if (Vast1Element.ERROR.equals(parent)) {
        linearAd.errorUrls.add(characterData);
      } else if (Vast1Element.TRACKING.equals(parent)) {
        if (trackingType != null) {
          linearAd.trackingUrls.get(trackingType).add(characterData);
        }
      } else if (Vast1Element.CLICK_THROUGH.equals(parent)) {
        linearAd.clickThroughUrl = characterData;
      } else if (Vast1Element.CLICK_TRACKING.equals(parent)) {
        linearAd.clickTrackingUrls.add(characterData);
      } else if (Vast1Element.MEDIA_FILE.equals(parent)) {
        mediaFile.url = characterData;
      } else if (Vast1Element.VAST_AD_TAG_URL.equals(parent)) {
        linearAd.downstreamAdUrl = characterData;
      }
    } else if (Vast1Element.TRACKING.equals(localName)) {
      trackingType = null;
    } else if (Vast1Element.MEDIA_FILE.equals(localName)) {
      linearAd.mediaFiles.add(mediaFile);
      mediaFile = null;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    characterDatas.peek().append(ch, start, length);
  }
}
