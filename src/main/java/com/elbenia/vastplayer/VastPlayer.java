/*
 * Loads a VAST document on a background task, turns it into a playlist of linear ads, then plays
 * the ads one after another in a child video player. It sends tracking pings at start, at each
 * quartile, on completion, on error and on click. load() runs LoadVastResourceAsyncTask, which
 * parses the root document and follows each ad's downstream URLs, then stores the playlist on the
 * UI thread and reports prepared or error. start() walks the playlist through
 * currentLinearAdIndex, and each completion or error from the video player moves on to the next
 * ad. A click stops playback and shows the click-through URL in an overlay, whose close ends the
 * sequence with a completion callback.
 */
package com.elbenia.vastplayer;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elbenia.vastplayer.widget.ClickthroughView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xml.sax.SAXException;

/**
 * A VAST video player which handles dispatching tracking pings
 * based on the user's interaction with the ad.
 */
public class VastPlayer extends RelativeLayout {
    private static final String TAG = VastPlayer.class.toString();

    /**
     * Applied by openUrlStream to each HTTP client: connection setup may take 5 s and each socket
     * read 10 s before the request fails.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    private static final int SOCKET_TIMEOUT_MS = 10000;
    /**
     * How many downstream documents one ad may follow, so a chain that loops back ends.
     */
    private static final int MAX_DOWNSTREAM_DEPTH = 5;

    /**
     * Starts empty, so start() before any load only logs a warning; onPostExecute replaces it,
     * with null when loading failed.
     */
    private Playlist playlist = new Playlist();
    private LinearAdVideoPlayer videoPlayer;
    private final VideoPlayerListener videoPlayerListener = new VideoPlayerListener();
    private final Pinger pinger = new Pinger();
    private LoadVastResourceAsyncTask loadTask;

    /**
     * Holds -1 before the first ad; playNextLinearAd pre-increments, so the first ad played is
     * index 0.
     */
    private int currentLinearAdIndex;
    /**
     * Counts ads that played to completion plus ads that were clicked through.
     */
    private int numLinearAdsShown;
    private int numLinearAdsErrored;
    /**
     * Stays 0 until setCloseText is called; a failed lookup of this id is swallowed in showUrl.
     */
    private int closeTextResourceId;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    public VastPlayer(Context context) {
        super(context);
        resetState();
        initVideoPlayer();
    }

    /**
     * Does nothing when a player already exists, so it can be called before every ad. It runs in
     * the constructor and again after destroyVideoPlayer has nulled the field. All player events
     * go to the single videoPlayerListener.
     */
    private void initVideoPlayer() {
        if (videoPlayer == null) {
            videoPlayer = new LinearAdVideoPlayer(getContext());
            addView(videoPlayer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            videoPlayer.setOnStartedListener(videoPlayerListener);
            videoPlayer.setOnQuartileReachedListener(videoPlayerListener);
            videoPlayer.setOnCompletionListener(videoPlayerListener);
            videoPlayer.setOnErrorListener(videoPlayerListener);
            videoPlayer.setOnClickListener(videoPlayerListener);
        }
    }

    /**
     * Stops playback, detaches the listeners and removes the view; the null check makes a second
     * call do nothing.
     */
    private void destroyVideoPlayer() {
        if (videoPlayer != null) {
            videoPlayer.stopCurrentAd();
            videoPlayer.setOnStartedListener(null);
            videoPlayer.setOnQuartileReachedListener(null);
            videoPlayer.setOnCompletionListener(null);
            videoPlayer.setOnErrorListener(null);
            removeView(videoPlayer);
            videoPlayer = null;
        }
    }

    /**
     * An ad still playing stops, and an earlier load still running is cancelled. Counters reset at
     * once, but the playlist changes only when the background task finishes. A start() before
     * onPrepared plays the previous playlist.
     */
    public void load(String vastUrl) {
        Log.i(TAG, "load(" + vastUrl + ")");
        // The old player is torn down before counters reset, so no late event from it can count
        // against the new load.
        destroyVideoPlayer();
        resetState();
        if (loadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older load
            // can no longer replace the playlist or fire callbacks.
            loadTask.cancel(true);
        }
        loadTask = new LoadVastResourceAsyncTask(vastUrl);
        loadTask.execute();
    }

    /**
     * Putting the index at -1 lets the next playNextLinearAd begin at the first ad.
     */
    private void resetState() {
        currentLinearAdIndex = -1;
        numLinearAdsShown = 0;
        numLinearAdsErrored = 0;
    }

    public void start() {
        // Each call restarts from the first ad and zeroes both counters, even mid-sequence.
        resetState();

        // The playlist is null after a failed load, and empty before any load.
        if (playlist == null || playlist.getLinearAds().isEmpty()) {
            Log.w(TAG, "No media files found.");
        } else {
            playNextLinearAd();
        }
    }

    /**
     * Advances to the next ad and plays its preferred media file. If the index has run past the
     * end, or the ad has no media files, the sequence ends: the player is removed and completion
     * is dispatched. Example: with two ads where the second has no media files, the index becomes
     * 1 after the first completes, the media check fails, and completion fires.
     */
    private void playNextLinearAd() {
        ++currentLinearAdIndex;

        if (currentLinearAdIndex < playlist.getLinearAds().size()) {
            initVideoPlayer();

            Collection<MediaFile> mediaFiles = getCurrentAd().getMediaFiles();
            if (mediaFiles != null && !mediaFiles.isEmpty()) {

                MediaFile mediaFile = getMostSuitableMediaFile(mediaFiles);
                videoPlayer.play(mediaFile.url);
                return;
            }
        }

        destroyVideoPlayer();
        dispatchOnCompletion();
    }

    /**
     * MP4 files rank -1 and every other type ranks 0, so the head of the queue is an MP4 whenever
     * one exists. Example: [webm, mp4, flv] yields the mp4. Among files of equal rank,
     * PriorityQueue fixes no order. The caller ensures the collection is non-empty, which matters
     * because PriorityQueue rejects an initial capacity below 1.
     */
    private MediaFile getMostSuitableMediaFile(Collection<MediaFile> mediaFiles) {

        Queue<MediaFile> queue = new PriorityQueue<MediaFile>(mediaFiles.size(), new Comparator<MediaFile>() {

            @Override
            public int compare(MediaFile object1, MediaFile object2) {
                return getMimeTypeValue(object1.getMimeType()) - getMimeTypeValue(object2.getMimeType());
            }

            private int getMimeTypeValue(String mimeType) {
                return "video/mp4".equals(mimeType) ? -1 : 0;
            }
        });
        queue.addAll(mediaFiles);
        return queue.peek();
    }

    /**
     * Used only by the click path, just before the click-through overlay is shown.
     */
    private void cancel() {
        videoPlayer.stopCurrentAd();
        destroyVideoPlayer();
    }

    /**
     * Read by completion listeners to report results.
     */
    public int getNumLinearAdsShown() { return numLinearAdsShown; }

    public int getNumLinearAdsErrored() { return numLinearAdsErrored; }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    private void dispatchOnPrepared() {
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
    }

    private void dispatchOnCompletion() {
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    private void dispatchOnError() {
        if (onErrorListener != null) {
            onErrorListener.onError(this);
        }
    }

    /**
     * Returns null instead of throwing when the index is -1 or past the end, for example a click
     * before start() or after the last ad.
     */
    private LinearAd getCurrentAd() {
        LinearAd linearAd = null;
        try {
            linearAd = playlist.getLinearAds().get(currentLinearAdIndex);
        } catch (IndexOutOfBoundsException e) {}
        return linearAd;
    }

    /**
     * Must be set before a click occurs, because showUrl reads the id when it builds the overlay.
     */
    public void setCloseText(int textResourceId) {
        this.closeTextResourceId = textResourceId;
    }

    /**
     * Adds a full-size overlay on top of the layout and loads the URL into it. Closing the overlay
     * removes it and dispatches completion. The video player was already destroyed by cancel(), so
     * the remaining ads are not played.
     */
    private void showUrl(String url) {
        final ClickthroughView clickthroughView = new ClickthroughView(getContext());
        try {
            clickthroughView.setCloseText(getContext().getText(closeTextResourceId));
        } catch (Resources.NotFoundException e) {}
        clickthroughView.setOnCloseListener(new ClickthroughView.OnCloseListener() {
            @Override
            public void onClose(ClickthroughView view) {
                removeView(clickthroughView);
                dispatchOnCompletion();
            }
        });

        addView(clickthroughView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        clickthroughView.loadUrl(url);
    }

    /**
     * Does the network and XML work off the UI thread and hands the resulting playlist back in
     * onPostExecute.
     */
    private class LoadVastResourceAsyncTask extends AsyncTask<Void, Void, Playlist> {
        private static final String PIPE = "|";
        private static final String ENCODED_PIPE = "%7C";

        private String url;

        LoadVastResourceAsyncTask(String vastUrl) {
            this.url = vastUrl;
        }

        /**
         * Any exception while fetching or parsing becomes a null result, which onPostExecute
         * reports as an error.
         */
        protected Playlist doInBackground(Void... voids) {
            Playlist playlist = null;

            try {
                playlist = makePlaylist();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return playlist;
        }

        /**
         * Parses the root document, then follows each ad's chain of downstream documents, at most
         * MAX_DOWNSTREAM_DEPTH deep. The URL is cleared before parsing, so the loop continues only
         * if that document sets a new one. The same parser is reused one document at a time.
         */
        private Playlist makePlaylist() throws MalformedURLException, IOException, ParserConfigurationException, SAXException, FactoryConfigurationError {
            InputStream in = openUrlStream(url);

            // One parser serves the root document and every downstream document in turn, one parse
            // at a time.
            SAXParser parser = getParser();

            VastRootHandler rootHandler = new VastRootHandler();
            try {
                parser.parse(in, rootHandler);
            } finally {
                in.close();
            }

            Playlist playlist = rootHandler.getPlaylist();
            // One handler instance is reused for every ad; setAd points it at the ad being
            // extended.
            VastSingleAdHandler adHandler = new VastSingleAdHandler();
            for (LinearAd ad : playlist.linearAds) {
                for (int depth = 0; ad.hasDownstreamAdUrl() && depth < MAX_DOWNSTREAM_DEPTH; depth++) {
                    in = openUrlStream(ad.getDownstreamAdUrl());
                    ad.clearDownstreamAdUrl();
                    // The handler adds what the downstream document contains to this same ad.
                    // setAd(null) afterwards detaches it before the next ad.
                    adHandler.setAd(ad);
                    try {
                        parser.parse(in, adHandler);
                    } finally {
                        in.close();
                    }
                    adHandler.setAd(null);
                }
            }

            return playlist;
        }

        /**
         * Builds a new client with both timeouts for each request and returns the response body
         * stream, which the caller must close. A '|' is encoded because HttpGet parses the string
         * as a java.net.URI, which rejects a raw pipe. Example: "a|b" becomes "a%7Cb". A response
         * without an entity yields an empty stream.
         */
        private InputStream openUrlStream(String url) throws MalformedURLException, IOException {
            HttpClient client = new DefaultHttpClient();
            client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT_MS);
            client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT_MS);

            if (url.contains(PIPE)) {
                Log.w(TAG, "URL contains a pipe (|). Replacing instances with %7C.");
                url = url.replace(PIPE, ENCODED_PIPE);
            }
            HttpGet request = new HttpGet(url);

            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            return entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[]{});
        }

        /**
         * Namespace awareness makes SAX fill localName, which the handlers compare against the
         * VAST root element names.
         */
        private SAXParser getParser() throws ParserConfigurationException, SAXException, FactoryConfigurationError {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // Do not resolve external entities from downloaded VAST documents
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return spf.newSAXParser();
        }

        @Override
        protected void onPostExecute(Playlist playlist) {
            super.onPostExecute(playlist);

            VastPlayer.this.playlist = playlist;

            if (playlist != null) {
                dispatchOnPrepared();
            } else {
                dispatchOnError();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Listener interfaces

    public interface OnPreparedListener {
        /**
         * Called once a load has produced a playlist; start() can be called from here.
         */
        void onPrepared(VastPlayer vastPlayer);
    }

    public interface OnCompletionListener {
        /**
         * Called when the last ad is done, when an ad has no media files, or when the
         * click-through overlay is closed.
         */
        void onCompletion(VastPlayer vastPlayer);
    }

    public interface OnErrorListener {
        /**
         * Called when a load fails and again for each ad that fails to play, so it can fire
         * several times before onCompletion.
         */
        void onError(VastPlayer vastPlayer);
    }

    // ---------------------------------------------------------------------------------------------
    // Private classes

    private class VideoPlayerListener
            implements
            LinearAdVideoPlayer.OnStartedListener,
            LinearAdVideoPlayer.OnCompletionListener,
            LinearAdVideoPlayer.OnErrorListener,
            LinearAdVideoPlayer.OnQuartileReachedListener,
            View.OnClickListener {

        @Override
        public void onStarted(LinearAdVideoPlayer videoPlayer) {
            LinearAd linearAd = getCurrentAd();
            pinger.ping(linearAd.getImpressionUrls());
            pinger.ping(linearAd.getTrackingUrls(TrackingType.START));
        }

        @Override
        public void onQuartileReached(LinearAdVideoPlayer videoPlayer, LinearAdVideoPlayer.Quartile quartile) {
            // Only the first three quartiles map to tracking types; any other quartile value sends
            // nothing here, because the complete ping comes from onCompletion.
            TrackingType trackingType = null;
            switch (quartile) {
                case First:
                    trackingType = TrackingType.FIRST_QUARTILE;
                    break;

                case Second:
                    trackingType = TrackingType.MIDPOINT;
                    break;

                case Third:
                    trackingType = TrackingType.THIRD_QUARTILE;
                    break;
            }
            if (trackingType != null) {
                pinger.ping(getCurrentAd().getTrackingUrls(trackingType));
            }
        }

        @Override
        public void onCompletion(LinearAdVideoPlayer videoPlayer) {
            ++numLinearAdsShown;
            pinger.ping(getCurrentAd().getTrackingUrls(TrackingType.COMPLETE));
            playNextLinearAd();
        }

        @Override
        public void onError(LinearAdVideoPlayer videoPlayer) {
            Log.w(TAG, String.format("Unable to play linear ad: %s", VastPlayer.this.videoPlayer.getLastPlayed()));
            ++numLinearAdsErrored;
            pinger.ping(getCurrentAd().getErrorUrls());
            dispatchOnError();
            playNextLinearAd();
        }

        @Override
        public void onClick(View currentPlaylistView) {
            LinearAd linearAd = getCurrentAd();
            if (linearAd != null) {

                pinger.ping(linearAd.getClickTrackingUrls());
                ++numLinearAdsShown;

                final String url = linearAd.getClickThroughUrl();

                cancel();
                showUrl(url);
            }
        }
    }
}
