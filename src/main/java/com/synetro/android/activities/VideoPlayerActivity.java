/*
 * Plays one remote video full screen with the action bar hidden, and finishes with a toast when
 * the extra is missing or playback fails. onPause records the playback position,
 * onSaveInstanceState stores it, and onCreate restores it, so the prepared listener can seek there
 * before it starts playing.
 */
package com.synetro.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.synetro.android.R;

/**
 * Plays the video at the String extra video_path (the remote full-size video URL) with the
 * standard media controls.
 */
public class VideoPlayerActivity extends Activity {

    private static final String VIDEO_PATH = "video_path";
    private static final String POSITION = "position";

    private VideoView videoView;
    private View loadingSpinner;
    /**
     * Milliseconds into the video. Zero means start from the beginning, because onPrepared seeks
     * only when the value is above zero.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        String videoPath = getIntent().getStringExtra(VIDEO_PATH);
        if (videoPath == null || videoPath.length() == 0) {
            Toast.makeText(this, R.string.screens_video_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // After a recreation, such as a rotation, playback resumes from the position that
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(POSITION);
        }

        videoView = (VideoView) findViewById(R.id.video_view);
        loadingSpinner = findViewById(R.id.video_loading);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The spinner stays until the player is prepared, which for a remote URL can take
                // a while.
                loadingSpinner.setVisibility(View.GONE);
                if (position > 0) {
                    videoView.seekTo(position);
                }
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Toast.makeText(VideoPlayerActivity.this, R.string.screens_video_failed, Toast.LENGTH_SHORT).show();
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and the completion listener is not called.
                return true;
            }
        });

        videoView.setVideoURI(Uri.parse(videoPath));
    }

    @Override
    protected void onPause() {
        // videoView is still null when onCreate finished early because the path was missing.
        if (videoView != null) {
            // The position is kept in the field so that both onSaveInstanceState and the next
            // onPrepared can use it.
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION, position);
    }
}
