/*
 * Plays one ad video in a full-size VideoView on a black background and reports its progress
 * through four optional listeners. play only hands the URI to the VideoView; once it is prepared,
 * VideoViewListener starts playback and a timer task that samples the position every 500 ms. That
 * task runs on the timer thread and posts started and quartile events through the handler, so
 * listeners run on the thread that built the player. Completion, error and stopCurrentAd all
 * cancel polling.
 */
package com.elbenia.vastplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Wrapper around a VideoView to provide tracking capabilities and other VAST features.
 *
 */
public class LinearAdVideoPlayer extends RelativeLayout {

  /**
   * One timer thread serves every play. Only the latest polling task is kept in task; a new one
   * cancels it first, so one task polls at a time.
   */
  private final Timer timer;
  /**
   * Each event keeps a single listener: a later setter replaces the earlier one, and null turns
   * the event off because every dispatch method checks for null.
   */
  private OnStartedListener onStartedListener;
  private OnQuartileReachedListener onQuartileReachedListener;
  private OnCompletionListener onCompletionListener;
  private OnErrorListener onErrorListener;
  private final VideoView videoView;
  /**
   * Path from the latest play call, kept even if that video later fails to load.
   */
  private String lastPlayed;
  /**
   * Bound to the looper of the thread running the constructor, so that thread needs a looper;
   * every started and quartile event is posted here.
   */
  private final Handler handler;
  /**
   * Latest CheckForQuartileTask, or null while nothing polls; it also carries the once-only event
   * flags for the current play.
   */
  private TimerTask task;

  LinearAdVideoPlayer(Context context) {
    super(context);
    setBackgroundColor(Color.BLACK);
    setGravity(Gravity.CENTER);

    timer = new Timer();
    handler = new Handler();

    videoView = new VideoView(context);
    VideoViewListener listener = new VideoViewListener();
    videoView.setOnPreparedListener(listener);
    videoView.setOnCompletionListener(listener);
    videoView.setOnErrorListener(listener);
    addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setOnStartedListener(OnStartedListener listener) {
    this.onStartedListener = listener;
  }
  public void setOnQuartileReachedListener(OnQuartileReachedListener listener) {
    this.onQuartileReachedListener = listener;
  }
  public void setOnCompletionListener(OnCompletionListener listener) {
    this.onCompletionListener = listener;
  }
  public void setOnErrorListener(OnErrorListener listener) {
    this.onErrorListener = listener;
  }


  private void dispatchOnStarted() {
    if (onStartedListener != null) {
      onStartedListener.onStarted(this);
    }
  }

  private void dispatchOnQuartileReached(LinearAdVideoPlayer.Quartile quartile) {
    if (onQuartileReachedListener != null) {
      onQuartileReachedListener.onQuartileReached(this, quartile);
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

  private void startPollingPosition() {
    // Cancels any earlier task first so two tasks never poll and report the same play twice.
    stopPollingPosition();
    // A cancelled TimerTask cannot be scheduled again, so each start builds a fresh task, which
    // also resets the started and quartile flags.
    task = new CheckForQuartileTask();
    // The first check runs at once, then every 500 ms, so an event can arrive up to half a second
    // after its point is passed.
    timer.schedule(task, 0, 500);

  }
  private void stopPollingPosition() {
    if (task != null) {
      task.cancel();
      task = null;
    }
    // purge drops cancelled tasks from the timer's queue instead of leaving them until their next
    // run time.
    timer.purge();
  }

  public void play(String mediaPath) {
    lastPlayed = mediaPath;
    // Preparation is asynchronous; playback and polling begin in onPrepared, not here.
    videoView.setVideoURI(Uri.parse(mediaPath));
  }



  ////////////////////////////////////////////////////////////////////////////////////////////
  // Getters and Setters
  ////////////////////////////////////////////////////////////////////////////////////////////

  public String getLastPlayed() {
    return lastPlayed;
  }

  public void stopCurrentAd() {
    // Polling stops before playback so no later tick samples the stopped player; this method
    // itself calls no listener.
    stopPollingPosition();
    videoView.stopPlayback();
  }


  ////////////////////////////////////////////////////////////////////////////////////////////
  // VideoView listener class
  ////////////////////////////////////////////////////////////////////////////////////////////

  private class VideoViewListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    @Override
    public void onPrepared(MediaPlayer mp) {
      videoView.start();
      startPollingPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
      stopPollingPosition();
      dispatchOnCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
      stopPollingPosition();
      dispatchOnError();
      // Returning true marks the error as handled, so VideoView skips its own error handling and
      // completion is not reported afterwards.
      return true;
    }

  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  // Quartile polling class
  ////////////////////////////////////////////////////////////////////////////////////////////
  private class CheckForQuartileTask extends TimerTask {
    private boolean foundStart;
    private boolean foundFirstQuartile;
    private boolean foundSecondQuartile;
    private boolean foundThirdQuartile;

    /**
     * Returns the played fraction from 0 to 1, not a percentage: 5500 ms of a 20000 ms video gives
     * 0.275. An IllegalStateException from the player reads as 0, which fires nothing.
     */
    public double getPercentage() {
      double percentage;
      try {
        double currentPosition = videoView.getCurrentPosition();
        double duration = videoView.getDuration();
        percentage = currentPosition / duration;
      } catch (IllegalStateException e) {
        percentage = 0;
      }
      return percentage;
    }

    @Override
    public void run() {
      // Each check uses strict greater-than and a once-only flag, so each event fires at most once
      // per task, yet one tick may fire several: a first sample of 0.6 posts started, First and
      // Second in that order.
      double percentage = getPercentage();

      if (percentage > 0 && !foundStart) {
        foundStart = true;
        // Posted rather than called, so the listener runs on the handler's thread instead of the
        // timer thread.
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                dispatchOnStarted();
              }
            }
        );
      }
      if (percentage > .25 && !foundFirstQuartile) {
        foundFirstQuartile = true;
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                dispatchOnQuartileReached(LinearAdVideoPlayer.Quartile.First);
              }
            }
        );
      }
      if (percentage > .50 && !foundSecondQuartile) {
        foundSecondQuartile = true;
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                dispatchOnQuartileReached(LinearAdVideoPlayer.Quartile.Second);
              }
            }
        );
      }
      if (percentage > .75 && !foundThirdQuartile) {
        foundThirdQuartile = true;
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                dispatchOnQuartileReached(LinearAdVideoPlayer.Quartile.Third);
              }
            }
        );
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  // Listener Interfaces
  ////////////////////////////////////////////////////////////////////////////////////////////

  public interface OnStartedListener {
    void onStarted(LinearAdVideoPlayer player);
  }
  public interface OnQuartileReachedListener {
    void onQuartileReached(LinearAdVideoPlayer player, Quartile quartile);
  }
  public interface OnCompletionListener {
    void onCompletion(LinearAdVideoPlayer player);
  }
  public interface OnErrorListener {
    void onError(LinearAdVideoPlayer player);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  // Enums
  ////////////////////////////////////////////////////////////////////////////////////////////
  public enum Quartile {
    /**
     * Only three points are reported; the end of the video comes through OnCompletionListener
     * instead.
     */
    First, Second, Third
  }
}
