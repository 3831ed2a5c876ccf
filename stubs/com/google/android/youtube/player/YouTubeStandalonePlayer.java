package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the YouTube Android Player API's standalone player. No player app is on this
 * device, so nothing resolves the intent and the callers open the video's web page instead.
 */
public final class YouTubeStandalonePlayer {

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis,
			boolean autoplay, boolean lightboxMode) {
		return new Intent("com.google.android.youtube.player.PLAY_VIDEO")
				.putExtra("videoId", videoId)
				.putExtra("startTimeMillis", timeMillis);
	}
}
