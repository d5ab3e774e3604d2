/*
 * Fills a call overlay with the caller's show media and caller text. setInfo takes the number's
 * show, falling back to the user's own show when getShow returns null. A preview image stays up
 * until the GifSurfaceView reports its first draw. The code then chooses between a video, an image
 * and the default video. The number is displayed first, and a CallInfoGetter thread posts its
 * result through the handler to replace it with name and location. Full layouts also get a label,
 * which outgoing calls show 3 seconds later.
 */
package im.momo.show.call.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.BitmapToolkit;

import im.momo.show.utils.ShowUtil;
import im.momo.show.widget.GifSurfaceView;
import im.momo.show.widget.MarqueeTextView;

public class CallInfoRenderer {
	
    /**
     * Views looked up once per setInfo call. Half layouts have two text lines; full layouts add a
     * label.
     */
    private static class TextGeneral {
        public TextView largestText;
        public TextView smallerText;
    }
    private static class TextGeneralFull extends TextGeneral {
        public TextView labelText;
    }
	
    private static TextGeneral getTextGeneralHalf(ViewGroup overlay) {
        TextGeneral textGeneral = new TextGeneral();
        textGeneral.largestText = (TextView) overlay.findViewById(R.id.text_largest);
        textGeneral.smallerText = (TextView) overlay.findViewById(R.id.text_smaller);
        return textGeneral;
    }
    
    private static TextGeneralFull getTextGeneralFull(ViewGroup overlay) {
        TextGeneralFull textGeneral = new TextGeneralFull();
        textGeneral.largestText = (TextView) overlay.findViewById(R.id.text_largest);
        textGeneral.smallerText = (TextView) overlay.findViewById(R.id.text_smaller);
        // Cast to MarqueeTextView, so in a full layout text_label must be that widget type or a
        // ClassCastException is thrown.
        textGeneral.labelText = (MarqueeTextView)overlay.findViewById(R.id.text_label);
        return textGeneral;
    }
    
    /**
     * Same as the six-argument form with outgoing false, which only affects when the full layout's
     * label appears.
     */
    public static void setInfo(final Context context, final String number, final Handler handler, final ViewGroup overlay, final boolean full) {
        setInfo(context, number, handler, overlay, full, false);
    }
    
    public static void setInfo(final Context context, final String number, final Handler handler, 
    		final ViewGroup overlay, final boolean full, final boolean outgoing) {
    	
    	// overlay must not be null
    	
        final Show show = ShowManager.GetInstance().getShow(number, true);
        // if show is null, show my show
        final Show actShow = show == null ? ShowManager.GetInstance().getMyShow() : show;
        
        final TextGeneral texts;
        if (full) {
            texts = getTextGeneralFull(overlay);
        } else {
            texts = getTextGeneralHalf(overlay);
        }
        
        // actShow can still be null if getMyShow returns null; both URLs then become empty
        // strings.
        String videoUrl = actShow == null ? "" : actShow.getVideoUrl();
        String imageUrl = actShow == null ? "" : actShow.getImageUrl();
        
        final GifSurfaceView sf = (GifSurfaceView) overlay.findViewById(R.id.image_gif_surf);
    	final ImageView previewBG = (ImageView) overlay.findViewById(R.id.image_preview);
        // The preview shows the image if it is cached locally, shrunk via ShrinkBitmap with 480.
        // Otherwise it shows an empty-video placeholder when a video URL exists, else an
        // empty-photo placeholder. onShowDraw hides the preview and drops its bitmap.
        if(previewBG != null) {
        	boolean isImageAble = ShowUtil.isAvailable(BitmapToolkit.DIR_SHOW_IMAGE, imageUrl); 
        	previewBG.setBackgroundColor(previewBG.getResources().getColor(R.color.color_empty_bg));
        	if (isImageAble) {
        		previewBG.setScaleType(ImageView.ScaleType.FIT_XY);
				final String localFilePath = ShowUtil.getLocalFilePath(BitmapToolkit.DIR_SHOW_IMAGE, imageUrl);
				Bitmap image = BitmapToolkit.ShrinkBitmap(localFilePath, 480);
				previewBG.setImageBitmap(image);
			} else if (!TextUtils.isEmpty(videoUrl)) {
				previewBG.setImageResource(R.drawable.empty_video);
			}else{
				previewBG.setImageResource(R.drawable.empty_photo);
			}
        	
        	sf.setShowPlayListener(new GifSurfaceView.ShowPlayListener() {
				@Override
                public void onShowDraw() {
					previewBG.setVisibility(View.GONE);
					previewBG.setImageBitmap(null);
	            }
        	});
        	
        }
        // No URLs at all plays the default video. A video URL takes priority over an image:
        // "default_show.mp4" maps to the default, and any other video plays only if it is
        // available locally. Otherwise the image plays if available. Every unavailable case falls
        // back to the default video.
        if (TextUtils.isEmpty(videoUrl) && TextUtils.isEmpty(imageUrl)) {
        	sf.playDefaultVideo();
		}
		else if (!TextUtils.isEmpty(videoUrl)) {
			if (videoUrl.equals("default_show.mp4")) {
				sf.playDefaultVideo();
			}else{
				 boolean isOK = ShowUtil.isAvailable(BitmapToolkit.DIR_SHOW_VIDEO, videoUrl);
				 if (isOK) {
					 sf.playVideo(videoUrl);
				 }else{
					 sf.playDefaultVideo();
				 }
			}
		}
		else {
			boolean isOK = ShowUtil.isAvailable(BitmapToolkit.DIR_SHOW_IMAGE, imageUrl);
			if (isOK) {
				 sf.playFile(imageUrl, true, true);
			}else{
				 sf.playDefaultVideo();
			}
            
		}

        // An empty number shows the unknown-number string and starts no lookup; smallerText is
        // left as it was.
        if (TextUtils.isEmpty(number)) {
            texts.largestText.setText(context.getString(R.string.unknown_number));
        } else {
            texts.largestText.setText(number);
            texts.smallerText.setText(context.getString(R.string.loading_text));
            
            // The lookup runs on a new thread, so its result is posted to handler before any view
            // changes. A null holder leaves the loading text in place.
            CallInfoGetter.CallInfoWatcher watcher = new CallInfoGetter.CallInfoWatcher() {
            	@Override
            	public void onCallInfoGot(final CallInfoGetter.CallInfoHolder holder) {
            		if(holder != null) {
            			handler.post(new Runnable() {
            	    		@Override
            	    		public void run() {
            	    			String where = holder.where;
            	    			if (where == null) {
            	    			    where = "";
            	    			}
            	    			String larger; 
            	    			String smaller = "";
            	    			String name = holder.name;
            	    			// Example: an empty name with where "X" gives larger "X" and the
            	    			// number below it. An empty name and empty where show only the
            	    			// number and clear the second line. A non-empty name goes above
            	    			// the location.
            	    			if (TextUtils.isEmpty(name)) {
            	    				if(TextUtils.isEmpty(where))
            	    					larger = number;
            	    				else {
            	    					larger = where;
            	    					smaller = number;
            	    				}
            	    			} else {
            	    				larger = name;
            	    				smaller = where;
            	    			}
            	    			texts.largestText.setText(larger);
            	    			texts.smallerText.setText(smaller);
            	    		}
            	    	});
            		}
            	};
            };
            CallInfoGetter getter = new CallInfoGetter(watcher, context, number);
            new Thread(getter).start();
        }
        // Only the full holder type gets a label, so this check follows the full flag used above.
        if (texts instanceof TextGeneralFull) {
            setFullText(handler, context, actShow, (TextGeneralFull)texts, outgoing);
        }
    }

    /**
     * A null show or an empty label leaves the label's parent as it was. For outgoing calls the
     * dialing text is shown first and replaced by the show label 3000 ms later on the handler. In
     * both cases the parent view is made visible.
     */
    private static void setFullText(Handler handler, final Context context, final Show show, final TextGeneralFull texts, final boolean outgoing) {
    	// if show is null, then there is no label info
        if (show != null && !TextUtils.isEmpty(show.getLabel())) {
        	if (outgoing) {
        		texts.labelText.setText(context.getString(R.string.dialing_text));
        		handler.postDelayed(new Runnable() {
        			
        			@Override
        			public void run() {
        				texts.labelText.setText(show.getLabel());
        			}
        		}, 3000);
        	}else
        		texts.labelText.setText(show.getLabel());
            ((View)texts.labelText.getParent()).setVisibility(View.VISIBLE);
        }
    }
    
    
}
