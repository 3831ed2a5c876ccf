/*
 * Stand-in for the YouTube Android Player API's standalone player. It only builds the intent for
 * the YouTube app's player; no YouTube app or service is reached. Where no installed activity
 * answers that intent, the app's callers fall back to the browser.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {

	public static final String ACTION_PLAY = "com.google.android.youtube.api.StandalonePlayerActivity.START_VIDEO";

	private YouTubeStandalonePlayer() {
	}

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
			int timeMillis, boolean autoplay, boolean lightboxMode) {
		return new Intent(ACTION_PLAY).setPackage("com.google.android.youtube")
				.putExtra("developer_key", developerKey).putExtra("video_id", videoId)
				.putExtra("start_time_millis", timeMillis).putExtra("autoplay", autoplay)
				.putExtra("lightbox_mode", lightboxMode);
	}
}
