/*
 * Shows either a looping animated GIF or static image, or a muted looping video, on this surface.
 * Callers pick the mode with playFile, playVideo or playDefaultVideo, which set srcUrl, videoPath,
 * isVideo and forceDefault. Playback starts at once only if the surface exists (created);
 * otherwise surfaceCreated starts it later. Images are decoded on a DecodeThread with its own
 * Looper: each frame is drawn as it decodes, and after a full pass a handler message starts the
 * next pass, which makes the animation loop. destroyed() stops that thread by clearing its flag
 * and quitting its looper, and recycles the kept static bitmap.
 */
package im.momo.show.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorviria.show.R;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.Utils;

import eu.andlabs.tutorial.animatedgifs.decoder.GifDecoder;

import im.momo.show.call.overlay.CallOverlayHalf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private final static String TAG = "GifSurfaceView";

	/**
	 * Set true only in surfaceDestroyed and never reset here; updateBitmap reads it to decide
	 * whether to recycle a frame that had no canvas.
	 */
	private boolean destroyed = false;
	/**
	 * True from surfaceCreated until surfaceDestroyed; playFile and playVideo start playback
	 * immediately only while it is true.
	 */
	private boolean created = false;

	private DecodeThread _thread;

	private String srcUrl = "";

	/**
	 * Last static image drawn; surfaceChanged repaints it and destroyed() recycles it.
	 */
	private Bitmap bmpStatic = null;

	private MediaPlayer mMediaPlayer = null;
	private boolean isVideo = false;
	private boolean forceDefault = false;
	private String videoPath = "";

	public interface ShowPlayListener {
		public void onShowDraw();
	}

	ShowPlayListener mShowPlayListener;

	public GifSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public GifSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GifSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Log.i(TAG, "init");
		this.getHolder().addCallback(this);
		this.setFocusable(true);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "sufaceChanged width:" + width + " height: " + height);
		// Repaints the kept static image, scaled to the new surface size.
		if (bmpStatic != null && !bmpStatic.isRecycled()) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				updateStaticBitmap(canvas, bmpStatic);
				holder.unlockCanvasAndPost(canvas);
			}
		}

		// A zero height is handled like teardown: the decode thread is stopped and the static
		// bitmap recycled, but created stays true.
		if (0 == height) {
			destroyed();
		}
	}

	private void playVideo() {
		// Does nothing unless the default asset is forced or a local video path was resolved.
		if (forceDefault || !TextUtils.isEmpty(videoPath)) {
			try {
				// Any earlier player is released first, so repeated calls never leave two players
				// on the surface.
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				mMediaPlayer = new MediaPlayer();

				if (forceDefault) {
					AssetFileDescriptor afd = null;
					try {
						afd = this.getContext().getAssets()
								.openFd("default_show.mp4");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// If the asset cannot be opened, it returns with a new player that has no data
					// source and is never prepared.
					if (afd == null) {
						return;
					}
					try {
						mMediaPlayer.setDataSource(afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
					} catch (IOException e) {
						e.printStackTrace();
						return;
					} finally {
						try {
							afd.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						File file = new File(videoPath);
						String localPath = file.getAbsolutePath();
						
						// The source is set from the stream's descriptor and the stream is closed
						// in the finally; an IOException is only printed, and setup still goes on
						// to prepareAsync.
						FileInputStream subsetInputStream = new FileInputStream(localPath);
						try {
							mMediaPlayer.setDataSource(subsetInputStream.getFD());
						} finally {
							subsetInputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}					
				}

				// Output goes to this view's own surface, with both channels at zero volume.
				mMediaPlayer.setDisplay(this.getHolder());
				mMediaPlayer.setVolume(0, 0);
				
				mMediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								int width = mp.getVideoWidth();
								int height = mp.getVideoHeight();
								Log.w(TAG, "onPrepared: width: " + width + " height: " + height);
								mp.start();
								if(GifSurfaceView.this.mShowPlayListener != null) {
									// The listener is told 200 ms after playback starts, on
									// surfaceHandler rather than the player's callback thread.
									surfaceHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											GifSurfaceView.this.mShowPlayListener.onShowDraw();
										}
									}, 200);
								}
							}
						});

				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer player, int what,
							int extra) {
						return false;
					}
				});

				mMediaPlayer.setLooping(true);
				// Preparation is asynchronous; start happens only in onPrepared above.
				mMediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		created = true;

		if (isVideo || forceDefault) {
			playVideo();
		} else {
			// force is false so an empty srcUrl does not switch the view to the default video.
			playFile(srcUrl, false);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		destroyed = true;
		created = false;

		destroyed();

		// The player is stopped and released only in the video modes; stop may throw if the player
		// was never prepared.
		if (isVideo || forceDefault) {
			if (mMediaPlayer != null) {
				try {
					mMediaPlayer.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * Stops image playback without waiting for the thread: a frame callback still running sees the
	 * cleared flag and recycles its bitmap.
	 */
	private void destroyed() {
		if (_thread != null) {
			_thread.mIsPlayingGif = false;
			if (_thread.looper != null) {
				_thread.looper.quit();
			}
			_thread = null;
		}

		if (bmpStatic != null) {
			bmpStatic.recycle();
			bmpStatic = null;
		}
	}

	/**
	 * Only sets the mode; the default video starts at the next surfaceCreated.
	 */
	public void playDefaultVideo() {
		isVideo = true;
		forceDefault = true;
		this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void playVideo(String videoPath) {
		// Any image playback is stopped before switching to video.
		destroyed();
		
		isVideo = true;
		if (TextUtils.isEmpty(videoPath)) {
			forceDefault = true;
		}
		this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Resolves to an existing local file or cached copy, else "". Example: a remote URL with
		// no cached copy gives "", and with a non-empty argument forceDefault stays false, so
		// playVideo() shows nothing.
		this.videoPath = getVideoPath(videoPath);

		if (created) {
			playVideo();
		}
	}

	public void playFile(String imageUrl) {
		playFile(imageUrl, true);
	}

	public void playFile(String imageUrl, boolean force) {
		playFile(imageUrl, force, false);
	}

	/**
	 * With checkLocal the image must exist as a local file or in the image cache; without it any
	 * non-empty URL passes. playFile(url) means force=true, checkLocal=false.
	 */
	public void playFile(String imageUrl, boolean force, boolean checkLocal) {
		boolean success = checkLocal ? isImageExist(imageUrl) : !TextUtils
				.isEmpty(imageUrl);
		if (success) {
			srcUrl = imageUrl;

			if (created) {
				destroyed();

				// In video mode the URL is only recorded.
				if (!isVideo) {
					_thread = new DecodeThread(this.getHolder(), imageUrl);
					_thread.setName(TAG + imageUrl);
					_thread.start();
				}
			}
		} else {
			// An unusable URL with force switches to the default video, which starts only at the
			// next surfaceCreated.
			if (force) {
				forceDefault = true;
				this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		}
	}

	/**
	 * Decodes one image source on its own thread, drawing frames straight to the holder and
	 * looping through its own Looper.
	 */
	class DecodeThread extends Thread {
		/**
		 * Cleared from other threads by destroyed() and updateBitmap; checked before each decode
		 * pass, each frame and each handler message.
		 */
		public volatile boolean mIsPlayingGif = true;

		private static final int WHAT_DEFAULT = 101;
		private static final int WHAT_IMAGEURL = 102;

		private SurfaceHolder holder;
		private String imageUrl = "";
		private String localUrl = "";

		private Paint paint;

		/**
		 * Null until run() starts; if destroyed() runs before that, only the flag stops the
		 * thread.
		 */
		public volatile Looper looper;
		private Handler handler;

		public DecodeThread(SurfaceHolder holder, String imageUrl) {
			super();
			this.holder = holder;
			this.imageUrl = imageUrl;

			paint = new Paint();
			paint.setColor(Color.BLUE);
		}

		@Override
		public void run() {
			super.run();

			// The Looper is prepared before the first pass, so the message that pass posts is
			// queued and handled once Looper.loop() runs; loop() blocks until quit.
			Looper.prepare();
			looper = Looper.myLooper();
			handler = new PlayHandler();

			// Source choice: an existing local file, else the cached copy of a remote URL, else
			// the bundled default resource.
			if (!TextUtils.isEmpty(imageUrl)) {				
				if (Utils.isLocalUrl(imageUrl)) {					
					localUrl = imageUrl;
					File test = new File(localUrl);
					if (test != null && test.exists()) {
						try {
							play(localUrl);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							playDefault();
						}
					} else {
						playDefault();
					}
				} else {
					BitmapToolkit bt = new BitmapToolkit(
							BitmapToolkit.DIR_SHOW_IMAGE, imageUrl, "", "");
					if (bt.isExist()) {
						try {
							localUrl = bt.getAbsolutePath();
							play(localUrl);
						} catch (FileNotFoundException e) {
							playDefault();
						}
					} else {
						playDefault();
					}
				}
			} else {
				playDefault();
			}

			Looper.loop();
		}

		private void play(String path) throws FileNotFoundException {
			play(new FileInputStream(path));
		}

		private void playDefault() {
			play(R.drawable.default_show);
		}

		private void play(int res) {
			play(GifSurfaceView.this.getContext().getResources()
					.openRawResource(res));
		}

		private void playDefaultWithHandler() {
			Message.obtain(handler, WHAT_DEFAULT).sendToTarget();
		}

		private void playWithHandler(String localUrl) {
			Message.obtain(handler, WHAT_IMAGEURL, localUrl).sendToTarget();
		}

		private void quitIfPossible() {
			if (looper != null) {
				looper.quit();
			}
		}

		/**
		 * Zero marks the first frame of a pass, which is drawn without waiting.
		 */
		private long lastDecodedTime = 0;
		private Bitmap lastBitmap = null;

		private void play(InputStream stream) {
			
			// Once stopped, the stream is closed and the looper quit, so run() returns.
			if (!mIsPlayingGif) {				
				Log.w(TAG, "stopping---->");
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				quitIfPossible();
			} else {
				final GifDecoder mGifDecoder = new GifDecoder();
				lastDecodedTime = 0;
				mGifDecoder.setBitmapDecodeCallback(new GifDecoder.BitmapDecodeCallback() {

					@Override
					public void onDecoded(Bitmap bmp, int lastDelay) {
						attemptCallback();
						
						if (!mIsPlayingGif) {
							bmp.recycle();
						} else {

							long now = System.currentTimeMillis();
							
							// wait out the rest of the previous frame's delay
							if (lastDecodedTime > 0) {
								// Example: lastDelay 100 ms and 30 ms elapsed since the previous
								// frame was drawn, so it sleeps 70 ms; with 100 ms or more
								// elapsed, or a zero delay, it draws at once.
								final long delayed = now - lastDecodedTime;

								if (delayed > 0 && lastDelay > 0
										&& delayed < lastDelay) {

									final long needMoreTime = lastDelay
											- delayed;
									try {
										Thread.sleep(needMoreTime);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

							lastDecodedTime = System.currentTimeMillis();

							Canvas canvas = null;
							try {
								canvas = holder.lockCanvas();
								// recy is false, so a null canvas just skips the frame.
								updateBitmap(canvas, bmp, false);
							} finally {
								if (canvas != null) {
									holder.unlockCanvasAndPost(canvas);
								}
							}

							// Only one frame bitmap is kept; the previous one is recycled after
							// the new one is posted.
							if (lastBitmap != null) {
								lastBitmap.recycle();
							}
							lastBitmap = bmp;
						}
					}
				});

				int status = -1;
				try {
					status = mGifDecoder.read(stream);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "decode outofmemory: " + e.getMessage());
					mGifDecoder.recycleFrames();
					quitIfPossible();
					return;
				} catch (Exception e) {					
					mGifDecoder.recycleFrames();					
					quitIfPossible();
					return;
				}
								
				if (status == GifDecoder.STATUS_OK) {
					// decoded fine: loop the animation again
					mGifDecoder.recycleFrames();
					
					// Posting a message instead of calling play again keeps the stack flat across
					// passes; an empty localUrl means the default resource was the source.
					if (TextUtils.isEmpty(localUrl)) {
						playDefaultWithHandler();
					} else {
						playWithHandler(localUrl);
					}
				} else {
					Log.i(TAG, "play gif fail: " + status);
					// not a gif: show the file as a static bitmap
					if(status == GifDecoder.STATUS_FORMAT_ERROR && !TextUtils.isEmpty(localUrl)) {
						// The target square comes from CallOverlayHalf.getSmaller; on memory
						// exhaustion it retries at 320×320, and if both fail bitmap stays null and
						// nothing is drawn.
						int size = CallOverlayHalf.getSmaller(GifSurfaceView.this.getContext());
						Bitmap bitmap = null;
						try {							
							bitmap = BitmapToolkit.ShrinkBitmap(localUrl, size, size);
						} catch(OutOfMemoryError e) {
							size = 320;
							try {
								bitmap = BitmapToolkit.ShrinkBitmap(localUrl, size, size);
							} catch(OutOfMemoryError e2) {
								e2.printStackTrace();
							} catch(Exception e2) {
								e2.printStackTrace();
							}
							e.printStackTrace();
						} catch(Exception e) {
							e.printStackTrace();
						}
						// Polls every 200 ms until the surface exists or playback is stopped.
						while(!created && mIsPlayingGif) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
						Canvas canvas = null;
						try {
							canvas = holder.lockCanvas();
							if(canvas != null) {
								updateStaticBitmap(canvas, bitmap);
							}
						} finally {
							if(canvas != null) {
								holder.unlockCanvasAndPost(canvas);
							}
						}
					} else {						
						playDefaultWithHandler();			
					}
					// The listener is also notified for static images and fallbacks.
					attemptCallback();
				}
			}
		}

		@SuppressLint("HandlerLeak")
		class PlayHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				if (!mIsPlayingGif) {
					Log.i(TAG, "is not playing");
					quitIfPossible();
				} else {
					int what = msg.what;
					Log.i(TAG, "handleMessage: " + what);
					
					switch (what) {
					case WHAT_DEFAULT:
						playDefault();
						break;
					case WHAT_IMAGEURL:
						String localUrl = (String) msg.obj;
						try {
							play(new FileInputStream(localUrl));
						} catch (FileNotFoundException e) {
							playDefault();
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public boolean isImageExist(String url) {
		return isLocalExist(url, BitmapToolkit.DIR_SHOW_IMAGE);
	}

	public boolean isVideoExist(String url) {
		return isLocalExist(url, BitmapToolkit.DIR_SHOW_VIDEO);
	}
	
	public String getVideoPath(String url) {
		return getLocalPath(url, BitmapToolkit.DIR_SHOW_VIDEO);
	}

	public boolean isLocalExist(String srcUrl, String folder) {
		return !TextUtils.isEmpty(getLocalPath(srcUrl, folder));
	}

	/**
	 * Returns "" for an empty URL, a missing local file, or a remote URL with no cached copy in
	 * the given folder; otherwise the file path.
	 */
	public String getLocalPath(String srcUrl, String folder) {
		String localUrl = "";
		if (!TextUtils.isEmpty(srcUrl)) {
			if (Utils.isLocalUrl(srcUrl)) {
				File test = new File(srcUrl);
				if (test != null && test.exists()) {
					localUrl = srcUrl;
				}
			} else {				
				BitmapToolkit bt = new BitmapToolkit(folder, srcUrl, "", "");
				if (bt.isExist()) {
					localUrl = bt.getAbsolutePath();
				}
			}
		}
		return localUrl;
	}

	void updateBitmap(Canvas canvas, Bitmap bmp) {
		updateBitmap(canvas, bmp, true);
	}

	/**
	 * With a canvas it stretches the whole bitmap over the whole canvas. Without one, and only
	 * after surfaceDestroyed with recy set, it recycles bmp, also stopping the thread if bmp was
	 * already recycled.
	 */
	void updateBitmap(Canvas canvas, Bitmap bmp, boolean recy) {
		if (canvas == null) {
			if (bmp != null && destroyed) {
				if (recy) {
					if (bmp.isRecycled()) {
						if (_thread != null) {
							_thread.mIsPlayingGif = false;
						}
					}
					bmp.recycle();
				}
			}
		} else {
			canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(),
					bmp.getHeight()), new Rect(0, 0, canvas.getWidth(),
					canvas.getHeight()), null);
		}
	}

	/**
	 * Keeps bmp as bmpStatic even when there was no canvas, so surfaceChanged can draw it later
	 * and destroyed() can recycle it.
	 */
	void updateStaticBitmap(Canvas canvas, Bitmap bmp) {
		Log.i(TAG, "updateStaticBitmap");
		if (canvas != null && bmp != null) {
			canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(),
					bmp.getHeight()), new Rect(0, 0, canvas.getWidth(),
					canvas.getHeight()), null);
		}
		if (bmp != null) {
			this.bmpStatic = bmp;
		}
	}
	
	/**
	 * Set on the first attemptCallback and not reset in this class, so the listener hears from it
	 * only once per view.
	 */
	private boolean imageDecoded = false;
	/**
	 * Bound to the looper of the thread that builds the view, so listener calls run there, not on
	 * the decode thread.
	 */
	private Handler surfaceHandler = new Handler();
	
	public GifSurfaceView setShowPlayListener(ShowPlayListener l) {
		this.mShowPlayListener = l;
		return this;
	}

	// notifies the listener once, when the first image has been decoded
	private void attemptCallback() {
		// The check and the set happen under the view's lock as one step.
		synchronized (this) {
			if(!imageDecoded && mShowPlayListener != null) {				
				surfaceHandler.post(new Runnable() {					
					@Override
					public void run() {
						mShowPlayListener.onShowDraw();
					}
				});				
			}
			imageDecoded = true;
		}
	}
}
