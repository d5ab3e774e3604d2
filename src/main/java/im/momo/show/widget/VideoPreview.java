package im.momo.show.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The surface that shows the camera while recording, and afterwards plays the recorded file in a
 * loop. Playing needs the surface to exist.
 */
public class VideoPreview extends SurfaceView {
	private static final String TAG = "VideoPreview";

	private MediaPlayer mPlayer;

	public VideoPreview(Context context) {
		super(context);
		init();
	}

	public VideoPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		// camera preview and video playback both push their buffers to this surface
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/** Plays the video file at path over and over, replacing what played before. */
	public void play(String path) {
		stop();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.setDisplay(getHolder());
			player.setLooping(true);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			player.prepareAsync();
			mPlayer = player;
		} catch (IOException e) {
			Log.w(TAG, "play " + path + ": " + e);
			player.release();
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "play " + path + ": " + e);
			player.release();
		} catch (IllegalStateException e) {
			Log.w(TAG, "play " + path + ": " + e);
			player.release();
		}
	}

	/** Stops playing and frees the player; nothing happens when nothing plays. */
	public void stop() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				// not prepared yet
			}
			mPlayer.release();
			mPlayer = null;
		}
	}
}
