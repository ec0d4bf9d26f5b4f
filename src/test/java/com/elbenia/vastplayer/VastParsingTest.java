/*
 * Feeds each served inline VAST document to VastRootHandler through a namespace-aware SAX parser
 * and checks the playlist the handler builds. The version 1 and version 2 documents must give the
 * same shape of ad. They differ only in the ad id found in every tracking URL, so one assertion
 * helper serves both.
 */
package com.elbenia.vastplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

/**
 * The served VAST documents fed to VastRootHandler, as VastPlayer's parser would.
 */
public class VastParsingTest {
  private static final String TRACK = "http://localhost:8089/track/";
  /**
   * Indexed by TrackingType ordinal, so the order here must match the enum's order, and each
   * constant needs an entry.
   */
  private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};

  @Test
  public void vast2InlineDocumentBecomesAFilledAd() throws Exception {
    assertInlineAd(parse("vast2_inline.xml"), "inline2");
  }

  @Test
  public void vast1DocumentBecomesAFilledAd() throws Exception {
    assertInlineAd(parse("vast1_inline.xml"), "inline1");
  }

  private static Playlist parse(String document) throws Exception {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(true);
    VastRootHandler handler = new VastRootHandler();
    // The path is resolved against the directory the tests run in.
    spf.newSAXParser().parse(new File("stubs/www/vast/" + document), handler);
    return handler.getPlaylist();
  }

  /** Each document also has one unknown tracking event (pause, mute), which must be dropped. */
  private static void assertInlineAd(Playlist playlist, String id) {
    // Each document must give exactly one linear ad.
    assertEquals(1, playlist.getLinearAds().size());
    LinearAd ad = playlist.getLinearAds().get(0);
    assertEquals(id, ad.id);
    assertEquals(one(TRACK + "impression?ad=" + id), ad.getImpressionUrls());
    assertEquals(one(TRACK + "error?ad=" + id), ad.getErrorUrls());
    assertEquals(one(TRACK + "click?ad=" + id), ad.getClickTrackingUrls());
    assertEquals("http://localhost:8089/click.html", ad.getClickThroughUrl());
    for (TrackingType type : TrackingType.values()) {
      // For example, ordinal 2 for the version 2 document expects TRACK + "midpoint?ad=inline2" as
      // the only URL.
      assertEquals(one(TRACK + EVENTS[type.ordinal()] + "?ad=" + id), ad.getTrackingUrls(type));
    }
    // The media files keep document order: flv first, then mp4.
    assertEquals(2, ad.getMediaFiles().size());
    MediaFile flv = ad.getMediaFiles().get(0);
    MediaFile mp4 = ad.getMediaFiles().get(1);
    assertEquals(Arrays.asList("flv", "video/x-flv", "http://localhost:8089/media/ad.flv"),
        Arrays.asList(flv.id, flv.getMimeType(), flv.url));
    assertEquals(Arrays.asList("mp4", "video/mp4", "http://localhost:8089/media/ad.mp4"),
        Arrays.asList(mp4.id, mp4.getMimeType(), mp4.url));
    // An inline ad has no downstream document to follow.
    assertFalse(ad.hasDownstreamAdUrl());
  }

  private static List<String> one(String url) {
    return Collections.singletonList(url);
  }
}
