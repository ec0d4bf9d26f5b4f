package com.elbenia.neo.android.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elbenia.neo.android.ID;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.video.AdVideoDirector;
import com.elbenia.neo.android.video.VideoMetadata;
import com.elbenia.neo.android.widget.VideoPlayer;
import com.elbenia.vastplayer.VastPlayer;

/**
 * Plays one video, after the prerolls its metadata asks for. YuMe and AdMob have no SDK here, so
 * their options always report that no ad is available.
 */
public class VideoActivity extends BaseCrunchyrollActivity implements VideoPlayer.Delegate, AdVideoDirector.Delegate {
  public static final String EXTRA_VIDEO_METADATA = "videoMetadata";

  private VideoMetadata metadata;
  private FrameLayout frame;
  private VideoPlayer player;
  private AdVideoDirector adDirector;
  private boolean adPlaying;
  private boolean adAbsent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    metadata = (VideoMetadata) getIntent().getSerializableExtra(EXTRA_VIDEO_METADATA);

    player = new VideoPlayer(this);
    player.setDelegate(this);
    player.setVideoMetadata(metadata);
    frame = new FrameLayout(this);
    frame.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(frame);

    adDirector = new AdVideoDirector(player, metadata.getPrerollSettings());
    adDirector.setDelegate(this);
    adDirector.onRestoreInstanceState(savedInstanceState);
    runNextPreroll();
  }

  /**
   * Tries the next preroll options until one plays; when none does, the main video plays.
   */
  private void runNextPreroll() {
    do {
      adPlaying = false;
      adAbsent = false;
      adDirector.runNextPreroll();
    } while (adAbsent);

    if (!adPlaying) {
      player.unsuspendAndPrepare();
      Track.videoStartPlayback(metadata.getMediaId());
    }
  }

  @Override
  public void runYumeAd() {
    Track.yumeAdAbsent();
    adDirector.onPrerollFailed();
    adAbsent = true;
  }

  @Override
  public void runAdmobAd() {
    adDirector.onPrerollFailed();
    adAbsent = true;
  }

  @Override
  public void runVastAd(String vastUrl) {
    adPlaying = true;
    final VastPlayer vastPlayer = new VastPlayer(this);
    frame.addView(vastPlayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    final boolean[] prepared = { false };
    vastPlayer.setOnPreparedListener(new VastPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(VastPlayer player) {
        prepared[0] = true;
        player.start();
      }
    });
    vastPlayer.setOnCompletionListener(new VastPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(VastPlayer player) {
        frame.removeView(player);
        adDirector.onPrerollCompleted();
        runNextPreroll();
      }
    });
    vastPlayer.setOnErrorListener(new VastPlayer.OnErrorListener() {
      @Override
      public void onError(VastPlayer player) {
        // Only a failed load fails the option; an ad failing while playing ends in completion.
        if (!prepared[0]) {
          frame.removeView(player);
          adDirector.onPrerollFailed();
          runNextPreroll();
        }
      }
    });
    vastPlayer.load(vastUrl);
  }

  @Override
  protected void onResume() {
    super.onResume();
    player.onResume();
  }

  @Override
  protected void onPause() {
    player.onPause();
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    player.onSaveInstanceState(outState);
    adDirector.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    player.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onVideoCompletion(VideoPlayer videoPlayer) {
    finish();
  }

  @Override
  public boolean onVideoError(VideoPlayer videoPlayer, int what, int extra) {
    setResult(ID.result_video_error);
    finish();
    return true;
  }
}
