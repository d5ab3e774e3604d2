/*
 * Static helpers that fill in a ShowPostBase before it is posted: the ring, video or image media,
 * the contact and the access range. Each helper returns the same object it was given, so calls can
 * be chained. getContactPhone picks a phone number for a Show, preferring the owner's phone to the
 * show's mobile.
 */
package im.momo.show.utils;

import android.text.TextUtils;

import com.dorviria.show.types.Show;
import com.dorviria.show.types.VideoInfo;

import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.types.MediaImage;
import im.momo.show.interfaces.types.MediaRing;
import im.momo.show.interfaces.types.MediaVideo;
import im.momo.show.interfaces.types.ShowMedia;
import im.momo.show.interfaces.types.post.ShowCreate;
import im.momo.show.interfaces.types.post.ShowPostBase;

public class ShowSaver {

	public static ShowPostBase prepareRingtone(ShowPostBase showPostBase, long duration, String mime,
			String url, String name, long refid) {
		// The cast is needed because the setter chain returns a wider type. A refid of zero or
		// less is left unset, so the ring carries no reference.
		MediaRing ring = (MediaRing) new MediaRing().setDuration(duration).setName(name).setMime(mime).setUrl(url);
		if (refid > 0) {
			ring.setRefid(refid);
		}
		showPostBase.setRing(ring);
		return showPostBase;
	}


	public static ShowPostBase prepareVideo(ShowPostBase showPostBase, VideoInfo videoInfo) {
		// A null videoInfo leaves the post unchanged.
		if (videoInfo != null) {
			ShowMedia videoMedia = new MediaVideo().setDuration(videoInfo.getDuration())
					.setSnapshot(new MediaVideo.Snapshot().setMime(videoInfo.getSnapshotMime())
							.setUrl(videoInfo.getSnapshotUrl()))
					.setUrl(videoInfo.getUrl()).setMime(videoInfo.getMime());
			// The video id becomes the refid only when it is positive.
			if (videoInfo.getId() > 0){
				videoMedia.setRefid(videoInfo.getId());
			}
			showPostBase.setMedia(videoMedia);
		}
		return showPostBase;
	}

	public static ShowPostBase prepareImage(ShowPostBase showPostBase, String imageUrl, String imageMime
			,long refid){
		// Sets the image only when no media is set yet. If prepareVideo has already set a video,
		// the image is ignored.
		if (showPostBase.getMedia() == null) {
			ShowMedia showMedia = new MediaImage().setUrl(imageUrl).setMime(imageMime);
			if (refid > 0) {
				showMedia.setRefid(refid);
			}
			showPostBase.setMedia(showMedia);
		}
		return  showPostBase;
	}

	public static ShowPostBase prepareContact(ShowCreate showPostBase, String mContactNickname
			,String mContactPhone) {
		// Replaces any earlier contact with one holding a single phone. The name is added only
		// when it is non-empty.
		showPostBase.setContact(new ShowCreate.Contact().setPhone(new String[] { mContactPhone }));
		if (!TextUtils.isEmpty(mContactNickname)) {
			showPostBase.getContact().setName(mContactNickname);
		}
		return showPostBase;
	}

	public static ShowPostBase prepareAccessControl(ShowPostBase showPostBase, int range) {
		showPostBase.setAccessControl(new ShowPostBase.AccessControl().setRange(range));
		return showPostBase;
	}

	public static String getContactPhone(Show show) throws ShowException {
		String phone;
		// Tries the owner's phone first, then the show's mobile. For example, a null owner and no
		// mobile ends in the ShowException.
		if (show.getOwner() != null && !TextUtils.isEmpty(show.getOwner().getPhone())) {
			phone = show.getOwner().getPhone();
		} else if (!TextUtils.isEmpty(show.getMobile())) {
			phone = show.getMobile();
		} else {
			throw  new ShowException("设置秀异常，请重试");
		}
		return  phone;
	}
}
