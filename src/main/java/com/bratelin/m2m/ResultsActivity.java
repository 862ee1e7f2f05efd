/*
 * Shows the outcome of a save: on success it plays the saved MP4 silently in a loop and offers to
 * share it; on failure it shows an error and hides the video and share controls. The outcome and
 * the file URI come from the "success" and "path" extras set by SaveMP4Task. The playback position
 * survives a recreation through the "position" entry written in onSaveInstanceState and read in
 * onCreate.
 */
package com.bratelin.m2m;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class ResultsActivity extends AppCompatActivity {

    /**
     * Last playback position in milliseconds, captured when the state is saved.
     */
    int stopPosition;

    TextView messageTxt;
    ImageView successImg;
    VideoView videoView;
    ImageView imageView2;
    ImageView videoViewBg;
    Uri path = null;

    @Override
    public void onResume() {
        super.onResume();
        // Restarts playback whenever the activity comes back to the front, so a paused video
        // carries on.
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The position is read before pausing, so the saved value is where the viewer stopped.
        stopPosition=videoView.getCurrentPosition();
        videoView.pause();
        savedInstanceState.putInt("position", stopPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        boolean success = false;

        // Without extras, success stays false and path stays null, so the error layout is shown.
        Bundle b = getIntent().getExtras();
        if (null != b) {
            success = b.getBoolean("success");
            path = (Uri) b.get("path");
        }
        messageTxt = findViewById(R.id.message);
        successImg = findViewById(R.id.successImg);
        imageView2 = findViewById(R.id.imageView2);
        videoViewBg = findViewById(R.id.videoViewBg);
        videoView = findViewById(R.id.videoView);

        successImg.setImageResource(success ? R.drawable.ok : R.drawable.error);
        messageTxt.setText(success ? "The MP4 has been saved in your Movies" : "An issue occurred whilst processing your file");

        Button share = findViewById(R.id.share);
        Button button = findViewById(R.id.loadAgain);

        if (success) {
            videoViewBg.setVisibility(View.VISIBLE);
            imageView2.setImageResource(R.drawable.logowhite);
            videoView.setVisibility(View.VISIBLE);

            videoView.setVideoURI(path);
            // After a recreation, such as a rotation, playback goes on from the stored position.
            if (null != savedInstanceState) {
                videoView.seekTo(savedInstanceState.getInt("position"));
            }
            videoView.start();

            // loop the preview silently
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping and silence are set once the player is prepared, because the
                    // MediaPlayer is only handed over at that point.
                    mp.setLooping(true);
                    mp.setVolume(0, 0);
                }
            });

            button.setText("Start over");

            // Sharing is offered only when a saved file URI is present.
            if (null != path) {
                share.setVisibility(View.VISIBLE);

                // path is a file URI, so its path is the file's location on disk.
                File file = new File(path.getPath());

                // The authority, package name plus ".provider", must match a FileProvider declared
                // for this app, and the file must lie under one of its configured paths, or
                // getUriForFile throws.
                final Uri shareUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

                share.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, shareUri);
                        share.setType("video/mp4");
                        // Lets the receiving app read the content URI without holding storage
                        // permission itself.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(share);
                    }
                });
            }

        } else {
            videoViewBg.setVisibility(View.GONE);
            messageTxt.setTextColor(Color.parseColor("#444444"));
            imageView2.setImageResource(R.drawable.logo);
            videoView.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
            button.setText("Try with another file");
        }
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Closing returns to MainActivity, whose onResume redraws it in the initial state.
                finish();
            }
        });
    }
}
