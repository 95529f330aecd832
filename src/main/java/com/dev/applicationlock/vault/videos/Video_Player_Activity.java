/*
 * Plays one video full screen from the URI passed in the VIDEO_LINK extra, with a standard
 * MediaController for pausing and seeking; the action bar's home button closes the screen.
 */
package com.dev.applicationlock.vault.videos;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.BaseActivity;

public class Video_Player_Activity extends BaseActivity {

	VideoView videoView;
	String videoLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras, videoLink stays null and is still passed to Uri.parse below.
			videoLink = extras.getString("VIDEO_LINK");
		}

		videoView = (VideoView) findViewById(R.id.videoView);

		MediaController  mediaController = new MediaController(this);
		// Anchored to the VideoView and driving it, so the controller's play, pause and seek
		// buttons act on this video.
		mediaController.setAnchorView(videoView);
		mediaController.setMediaPlayer(videoView);
		Uri video = Uri.parse(videoLink);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(video);
		// Playback is requested right away; VideoView starts once the URI has been prepared.
		videoView.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		System.out.println("IN onConfigurationChanged()");
	}

}
