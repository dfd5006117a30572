/*
 * Builds its layout in code: a FrameLayout with a full-size, centred VideoView and a wrap-content
 * button in the bottom-right corner. The button is added after the video, so it draws on top. Both
 * the completion listener and the button only call finish(). No result is ever set, so the caller
 * always gets RESULT_CANCELED.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays the "url" extra full screen with one button labelled by the "skip" extra. The button or
 * the end of the video finishes it, and Worldship gets the result of request 1.
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);

        VideoView video = new VideoView(this);
        // A missing url extra makes Uri.parse throw a NullPointerException.
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        layout.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        Button skip = new Button(this);
        // A missing skip extra leaves the button with empty text.
        skip.setText(getIntent().getStringExtra("skip"));
        skip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));

        setContentView(layout);
        // Playback starts in onCreate, and nothing here pauses or restarts it along with the
        // activity's lifecycle.
        video.start();
    }
}
