/*
 * Builds the full-screen call overlay and fills its background with a blurred copy of the caller's
 * show picture. init gets full-screen window params, lets the base init inflate the layout,
 * renders the call info, sizes the centred image and info views, and then sets the background.
 * setGaus first decodes a blur file already cached on disk, on the calling thread. Only when no
 * cached blur is decoded does it start a BitmapWorkerTask, which blurs the source image off the UI
 * thread and saves the result for next time. The last task started is kept in a static field under
 * bitmapWorkerLock, so recycleIfPossible can cancel it and clear the view before the window is
 * removed.
 */
package im.momo.show.call.overlay;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorviria.show.R;
import com.dorviria.show.activity.MyApplication;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.Utils;

import im.momo.show.call.utils.BitmapEffect;
import im.momo.show.call.utils.CallInfoRenderer;
import im.momo.show.call.utils.ModelMatcher;
import im.momo.show.tasks.AsyncTask;
import im.momo.show.widget.RecyclingBitmapDrawable;

import java.io.File;
import java.lang.ref.WeakReference;

public class CallOverlayFull extends CallOverlay {

	private static final String TAG = "CallOverlayFull";
	
	/**
	 * When true, a running worker skips the blur and recycles any bitmap instead of saving or
	 * showing it.
	 */
	private static boolean mExitTasksEarly = false;
	/**
	 * While this is true, workers wait on mPauseWorkLock before decoding. onCancelled calls
	 * notifyAll on that lock, so a cancelled task can leave the wait.
	 */
	protected static boolean mPauseWork = false;
	private static final Object mPauseWorkLock = new Object();
	
	/**
	 * Same as the five-argument init with isFromPopup false.
	 */
	protected static ViewGroup init(Context context, String number, Handler handler, int layoutResId) {
		return init(context, number, handler, layoutResId, false);
	}
	
	/**
	 * The call-info rendering, padding, background and sizing all look up child views, so they
	 * must run after the base init has inflated layoutResId into root.
	 */
	protected static ViewGroup init(Context context, String number, Handler handler, int layoutResId, boolean isFromPopup) {
		WindowManager.LayoutParams params = CallOverlayFull.getCallingParams();

		ViewGroup root = init(context, number, handler, layoutResId, params);
		
		CallInfoRenderer.setInfo(context, number, handler, root, true, isFromPopup);
		
		// On devices matched by ModelMatcher.isMiOne, 20 dp of top padding pushes the content
		// down.
		if(ModelMatcher.isMiOne()) {
			root.setPadding(0, Utils.dipToPx(context, 20), 0, 0);
		}
		
		setBg(root, number, handler);
		setSizeToFit(root);
		return root;
	}
	
	/**
	 * Makes the image view square and sets the info strip to the same width: the screen's shorter
	 * side less 10 dp on each side. Example: on a 720-pixel-wide portrait screen where dipToPx(10)
	 * returns 20, both get 720 - 20 * 2 = 680.
	 */
	public static void setSizeToFit(ViewGroup root) {
		Context context = root.getContext();
		int w = CallOverlayHalf.getSmaller(context) - Utils.dipToPx(context, 10) * 2;
		
		View imageAlpha = root.findViewById(R.id.image_gif_bg);
		View infoBg = root.findViewById(R.id.info_bg);
		
		ViewGroup.LayoutParams params = imageAlpha.getLayoutParams();
		params.width = w;
		params.height = w;
		imageAlpha.setLayoutParams(params);
		
		params = infoBg.getLayoutParams();
		params.width = w;
		infoBg.setLayoutParams(params);
		
	}
	
	/**
	 * Uses the caller's show, or the user's own show when none is found for the number. With
	 * neither, the URL stays empty and setGaus shows the bundled default blur.
	 */
	private static void setBg(ViewGroup root, String number, Handler handler) {
		Show show = ShowManager.GetInstance().getShow(number, true);
		if(null == show) {
			show = ShowManager.GetInstance().getMyShow();
		}
		String url = "";
		if(null != show) {
			url = show.getImageUrl();
		}
		setGaus(root, url, handler);
	}
	
	/**
	 * The new task is recorded as the current one before any branch runs, so recycleIfPossible can
	 * cancel it even when it is never executed. A cached blur from FileToolkit.GetBlurFilePath
	 * that decodes ends the work here. Otherwise the default background is shown while the worker
	 * blurs the source image.
	 */
	public static void setGaus(ViewGroup root, String url, Handler hanler) {
		Log.i(TAG, "setBG start");
		ImageView imageAlpha = (ImageView) root.findViewById(R.id.full_bg);
		boolean shouldTryDecode = true;
		BitmapWorkerTask task = new BitmapWorkerTask(imageAlpha);
		
		AsyncTask.init();
		synchronized (bitmapWorkerLock) {
			mBitmapWorkerTask = task;
		}
		
		// An empty URL gets the bundled default blur image and never starts the worker.
		if (TextUtils.isEmpty(url)) {
			imageAlpha.setImageDrawable(new RecyclingBitmapDrawable(imageAlpha.getResources(), getBlurBitmapDefault(imageAlpha.getContext())));
		}else {
			// If the view already shows a BitmapDrawable holding a bitmap, that image is kept and
			// only the worker runs. The disk cache is read only when the drawable has no bitmap or
			// is some other kind of drawable.
			if(imageAlpha.getDrawable() != null && imageAlpha.getDrawable() instanceof BitmapDrawable) {
				Log.i(TAG, "It's BitmapD");
				BitmapDrawable d = (BitmapDrawable)imageAlpha.getDrawable();
				if(d.getBitmap() == null) {
					Log.i(TAG, "It's BitmapD but null");
					String localUrl = FileToolkit.GetBlurFilePath(url);
					if(TextUtils.isEmpty(localUrl)) {
						Log.i(TAG, "It's BitmapD but empty: " );
						imageAlpha.setImageDrawable(MyApplication.sDefaultShowBG);
					}else {
						Log.i(TAG, "It's BitmapD not empty: " + localUrl);
						Bitmap bmp = getBlurBitmap(root.getContext(), localUrl);
						if(bmp == null) {
							imageAlpha.setImageDrawable(MyApplication.sDefaultShowBG);
						}else {
							Log.i(TAG, "It's BitmapD not empty: blur ");
							imageAlpha.setImageDrawable(new RecyclingBitmapDrawable(imageAlpha.getResources(), bmp));
							shouldTryDecode = false;
						}
					}
				}
			}else {
				String localUrl = FileToolkit.GetBlurFilePath(url);
				if(TextUtils.isEmpty(localUrl)) {
					imageAlpha.setImageDrawable(MyApplication.sDefaultShowBG);
				}else {
					Bitmap bmp = getBlurBitmap(root.getContext(), localUrl);
					if(bmp == null) {
						imageAlpha.setImageDrawable(MyApplication.sDefaultShowBG);
					}else {
						imageAlpha.setImageDrawable(new RecyclingBitmapDrawable(imageAlpha.getResources(), bmp));
						shouldTryDecode = false;
					}
				}
			}
			
			// shouldTryDecode stays true whenever no cached blur was decoded, including when an
			// image was already showing. On success the worker replaces the view's drawable.
			if(shouldTryDecode) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
		}
		
	}
	
	/**
	 * Cancels the current worker without interrupting it and detaches the drawable from full_bg.
	 * The worker's onPostExecute or onCancelled then recycles whatever it produced. Holding
	 * bitmapWorkerLock keeps this from interleaving with setGaus storing a new task.
	 */
	public static void recycleIfPossible(ViewGroup root) {
		synchronized (bitmapWorkerLock) {
			if(null != mBitmapWorkerTask) {
				mBitmapWorkerTask.cancel(false);
				mBitmapWorkerTask = null;
			}
			
			ImageView view = (ImageView) root.findViewById(R.id.full_bg);
			Log.i(TAG, "trying to recycle" + view);
			if (null != view) {
				view.setImageDrawable(null);
			}
		}
	}
	
	/**
	 * Decodes a stored blur file, shrunk according to the screen's shorter side. On
	 * OutOfMemoryError it retries once with 320. Any other exception, or a second failure, returns
	 * null without further retries.
	 */
	public static Bitmap getBlurBitmap(Context context, String localUrl) {
		Bitmap bitmap = null;
		int size = CallOverlayHalf.getSmaller(context);
		try {
			bitmap = BitmapToolkit.ShrinkBitmap(localUrl, size);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			size = 320;
			try {
				bitmap = BitmapToolkit.ShrinkBitmap(localUrl, size);
			} catch (OutOfMemoryError e2) {
				e2.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Same retry scheme as getBlurBitmap, applied to the bundled default blur resource: a square
	 * of the shorter side first, then 320 by 320.
	 */
	public static Bitmap getBlurBitmapDefault(Context context) {
		Bitmap bitmap = null;
		int size = CallOverlayHalf.getSmaller(context);
		try {
			bitmap = BitmapToolkit.ShrinkBitmap(context.getResources(), R.drawable.default_show_blur, size, size);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			size = 320;
			try {
				bitmap = BitmapToolkit.ShrinkBitmap(context.getResources(),
						R.drawable.default_show_blur, size, size);
			} catch (OutOfMemoryError e2) {
				e2.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Same retry scheme for the default_full_bg resource, decoded through the Resources passed in.
	 */
	public static Bitmap getDefaultBitmap(final Resources rs, Context context) {
		Bitmap bitmap = null;
		int size = CallOverlayHalf.getSmaller(context);
		try {
			bitmap = BitmapToolkit.ShrinkBitmap(rs, R.drawable.default_full_bg, size, size);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			size = 320;
			try {
				bitmap = BitmapToolkit.ShrinkBitmap(rs,
						R.drawable.default_full_bg, size, size);
			} catch (OutOfMemoryError e2) {
				e2.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Milliseconds a subclass waits before removing an overlay window; IncomingCallOverlay posts
	 * its hide with this delay.
	 */
	protected final static long DELAY_REMOVE = 300;
	
	/**
	 * Called from the worker thread. A local URL is used as it is; a remote one maps to its
	 * downloaded copy in the show-image directory. The file is shrunk to the screen's shorter side
	 * and blurred with radius 20. Returns null for a missing file, a GIF, or a failed decode or
	 * blur. The shrunk source bitmap is recycled once blurring has been tried.
	 */
	public static Bitmap getBlurBitmap(String imageUrl, Context context) {
		String localUrl = "";
		if (!TextUtils.isEmpty(imageUrl)) {
			if (Utils.isLocalUrl(imageUrl)) {
				localUrl = imageUrl;
			} else {
				BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_SHOW_IMAGE, imageUrl, "", "");
				if (bt.isExist()) {
					localUrl = bt.getAbsolutePath();
				}
			}
		}
		boolean isGif = false;
		// When the URL could not be resolved to a stored file, the existence check fails and the
		// image is treated like a GIF, so null is returned.
		File file = new File(localUrl);
		if (file.exists()) {
			try {
				// If the GIF check throws, isGif stays false and decoding is still attempted.
				isGif = FileToolkit.isGifImage(localUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// default to not decode it
			isGif = true;
		}
		
		Bitmap b = null;
		if (isGif) {
			// we do not handle gif images
		} else {
			int size = CallOverlayHalf.getSmaller(context);
			Bitmap bitmap = null;
			try {
				bitmap = BitmapToolkit.ShrinkBitmap(localUrl, size, size);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				try {
					bitmap = BitmapToolkit
							.ShrinkBitmap(localUrl, 320, 320);
				} catch (OutOfMemoryError e2) {
					e2.printStackTrace();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				try {
					// A blur that runs out of memory is swallowed, leaving b null.
					b = BitmapEffect.fastblur(bitmap, 20);
					Log.i(TAG, "blur success" + b);
				} catch (OutOfMemoryError e) {
				}
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return b;
	}
	
	/**
	 * The most recently started worker. Each setGaus call replaces it, recycleIfPossible clears
	 * it, and bitmapWorkerLock guards both.
	 */
	private static BitmapWorkerTask mBitmapWorkerTask = null;
	private final static Object bitmapWorkerLock = new Object();
	
	/**
	 * The ImageView is held through a WeakReference, so a pending task does not keep a removed
	 * overlay reachable. Each path that drops a result recycles its bitmap: cancellation in the
	 * background, cancellation or a missing view after it, and onCancelled.
	 */
	private static class BitmapWorkerTask extends AsyncTask<Object, Void, RecyclingBitmapDrawable> {
        private Object data;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        /**
         * Background processing.
         */
        @Override
        protected RecyclingBitmapDrawable doInBackground(Object... params) {
            // params[0] is the show image URL passed from setGaus.
            data = params[0];
            final String dataString = String.valueOf(data);
            Bitmap bitmap = null;

            // Blocks while mPauseWork is set and wakes on notifyAll from onCancelled. A cancelled
            // task leaves the loop at once; interrupts are ignored and the condition is checked
            // again.
            synchronized (CallOverlayFull.mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        CallOverlayFull.mPauseWorkLock.wait();
                    } catch (InterruptedException e) {}
                }
            }

            ImageView attachedImageView = getAttachedImageView();
            // No decoding when the view has been collected, the task is cancelled or early exit is
            // requested.
            if ((attachedImageView != null) && !isCancelled() && (!mExitTasksEarly)) {
            	bitmap = getBlurBitmap(dataString, attachedImageView.getContext());
            }

            if (bitmap == null && attachedImageView != null && !isCancelled() && !mExitTasksEarly) {
            }

            RecyclingBitmapDrawable drawable = null;
            // A successful blur is written to the blur cache keyed by the URL, so the next setGaus
            // for that URL can decode it synchronously. A cancelled task recycles its bitmap
            // instead.
            if (!isCancelled() && !mExitTasksEarly) {
                if (bitmap != null) {
                        FileToolkit.SaveBlurImage(dataString, bitmap);
                }
            }else {
            	if(bitmap != null) {
            		bitmap.recycle();
            		bitmap = null;
            	}
            }
            
            // Returns a drawable even around a null bitmap, unless the view is already gone.
            // Callers check getBitmap() as well as null.
            if (attachedImageView == null) {
                return null;
            }
            drawable = new RecyclingBitmapDrawable(attachedImageView.getResources(), bitmap);
            return drawable;
        }

        @Override
        protected void onPostExecute(RecyclingBitmapDrawable value) {
            // Cancellation or early exit after the background work recycles the finished bitmap
            // instead of showing it.
            if (isCancelled() || mExitTasksEarly) {
            	if(value != null && value.getBitmap() != null) {
            		value.getBitmap().recycle();
            	}
                return ;
            }

            ImageView imageView = getAttachedImageView();
            // Only a drawable that actually wraps a bitmap is installed. An empty one from a
            // failed blur is dropped, leaving the default background in place.
            if ((value != null) && (value.getBitmap() != null) && (imageView != null)) {
                imageView.setImageDrawable(value);
            }else {
            	if(value != null && value.getBitmap() != null)
            		value.getBitmap().recycle();
            }
        }

        /**
         * Cancel processing and remove image from ImageView.
         */
        @Override
        protected void onCancelled(RecyclingBitmapDrawable bm) {
            super.onCancelled(bm);
            if(bm != null && bm.getBitmap() != null) {
        		bm.getBitmap().recycle();
        	}
            // Wakes any task waiting in doInBackground so it sees its cancelled state and
            // finishes.
            synchronized (CallOverlayFull.mPauseWorkLock) {
            	CallOverlayFull.mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Get the associated ImageView.
         *
         * @return Retreived ImageView or null.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            return imageView;
        }
    }
        
    /**
     * Returns the task recorded in v's drawable when that drawable is an AsyncDrawable. Otherwise,
     * or when the task has been collected, it returns null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView v) {
	    if (v != null) {
	        final Drawable drawable = v.getDrawable();
	        if (drawable instanceof AsyncDrawable) {
	            final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	            return asyncDrawable.getBitmapWorkerTask();
	        }
	    }
	    return null;
	}
    
    /**
     * A drawable with no bitmap that refers weakly to the task decoding its image, so the task can
     * be found from the view.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, String imageUrl, BitmapWorkerTask bitmapWorkerTask) {
            super(res, (Bitmap)null);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
    
    /**
     * Full-screen, portrait-locked params using the system-error window type, so the overlay is
     * drawn over other windows and laid out across the whole screen.
     */
    public static WindowManager.LayoutParams getCallingParams() {
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.format = PixelFormat.RGBA_8888;
		params.gravity = 18;
		params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		return params;
	}
    
}
