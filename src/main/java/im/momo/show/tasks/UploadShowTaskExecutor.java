/*
 * Publishes one locally stored show to the server. Construction stores the show and callback,
 * wraps them in a Prepared, and passes that to ShowUtil.prepare. When preparation succeeds,
 * editOrCreateShow builds a ShowEdit or ShowCreate from the prepared show, attaches ring and
 * media, and sends it through momoShow. A non-null result goes to onShowPublished. That step
 * writes the result back over the local row, moves files, shares it if asked, swaps local urls for
 * remote ones, broadcasts a change and finally calls JobDone.onSuccess. Failures in preparation or
 * in the server call reach JobDone.onFailure instead.
 */
package im.momo.show.tasks;

import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.types.Contact;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.Utils;

import im.momo.show.enums.IntentAction;
import im.momo.show.interfaces.MomoShow;
import im.momo.show.interfaces.MomoShowFactory;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.types.MediaImage;
import im.momo.show.interfaces.types.MediaRing;
import im.momo.show.interfaces.types.MediaVideo;
import im.momo.show.interfaces.types.post.ShowCreate;
import im.momo.show.interfaces.types.post.ShowEdit;
import im.momo.show.interfaces.types.post.ShowPostBase;
import im.momo.show.utils.ShowUtil;

public class UploadShowTaskExecutor {
	private static final String TAG = "UploadShowTaskExecutor";
	/**
	 * One instance shared by every executor, fetched when the class loads.
	 */
	protected static MomoShow momoShow = MomoShowFactory.getSingleton();

	/**
	 * onSuccess gets the executor's original show and the published result; onFailure gets the
	 * show that the failing stage was handling.
	 */
	public static interface JobDone {
		void onSuccess(Show orig, Show result);

		void onFailure(Show show);
	}

	private Show orig = null;
	private JobDone jobDone = null;
	private boolean force = false;
	private ShowUtil.OnPrepared onPrepared = null;

	public UploadShowTaskExecutor(Show show, JobDone onJobDone,
			boolean isUploadForced) {
		init(show, onJobDone, isUploadForced);
	}

	/**
	 * Same as the three-argument constructor with forced upload off.
	 */
	public UploadShowTaskExecutor(Show show, JobDone onJobDone) {
		init(show, onJobDone, false);
	}

	/**
	 * A null callback is replaced by a no-op, so later code never checks for null. The fields are
	 * set before ShowUtil.prepare because onShowPublished reads orig and jobDone once preparation
	 * succeeds.
	 */
	protected void init(Show show, JobDone onJobDone, boolean isUploadForced) {
		if (onJobDone == null) {
			onJobDone = new JobDone() {
				@Override
				public void onSuccess(Show orig, Show result) {
				}

				@Override
				public void onFailure(Show show) {
				}
			};
		}
		orig = show;
		jobDone = onJobDone;
		force = isUploadForced;
		onPrepared = new Prepared(onJobDone, isUploadForced);
		ShowUtil.prepare(show, onPrepared);
	}

	/**
	 * Bridges ShowUtil's preparation callbacks to the upload: success continues with
	 * editOrCreateShow, and failure goes straight to the callback. isForced reports the flag given
	 * at construction.
	 */
	class Prepared implements ShowUtil.OnPrepared {
		private JobDone jobDone;
		private boolean force = false;

		Prepared(JobDone onJobDone, boolean isUploadForced) {
			jobDone = onJobDone;
			force = isUploadForced;
		}

		@Override
		public void onSuccess(Show orig, Show show) {
			Log.i(TAG, "onPrepare Success.");
			// A ShowException from the server call is reported as failure with the orig passed to
			// this callback; other exception types are not caught here.
			try {
				editOrCreateShow(show);
			} catch (ShowException e) {
				jobDone.onFailure(orig);
			}
		}

		@Override
		public void onFailure(Show show) {
			jobDone.onFailure(show);
		}

		@Override
		public boolean isForced() {
			Log.i(TAG, "isForced: " + force);
			return force;
		}
	}

	private void editOrCreateShow(Show show) throws ShowException {
		Log.i(TAG, "editOrCreateShow");
		ShowPostBase showPost = null;
		Show result = null;
		// A positive id means the show already exists on the server, so it is edited with
		// replaceLatest set. Otherwise, for example with id 0, it is created, and the owner's name
		// and phone are attached when the owner has a phone.
		if (show.getId() > 0) {
			ShowEdit showEdit = new ShowEdit();
			showPost = showEdit;
			showEdit.setReplaceLatest(true).setId(show.getId());
		} else {
			showPost = new ShowCreate();
			// set mobile if this show is created by others
			if (show.getOwner() != null
					&& !TextUtils.isEmpty(show.getOwner().getPhone())) {
				((ShowCreate) showPost).setContact(new ShowCreate.Contact()
						.setName(show.getOwner().getName())
						.setPhone(new String[] { show.getOwner().getPhone() }));
			}
		}
		if (showPost != null) {
			// These fields are filled the same way for both edit and create.
			showPost.setRefid(show.getRefId()).setLabel(show.getLabel())
					.setForwarded(show.getForwarded());
			setRing(showPost, show);
			setMedia(showPost, show);
			// Access range is set to 1 for every post, whichever kind it is.
			showPost.setAccessControl(new ShowPostBase.AccessControl()
					.setRange(1));

			if (showPost instanceof ShowEdit) {
				result = momoShow.editShow((ShowEdit) showPost);
			} else if (showPost instanceof ShowCreate) {
				result = momoShow.createSingleShow((ShowCreate) showPost);
			}
			// A null result skips onShowPublished, so no JobDone method runs for this show.
			if (result != null) {
				onShowPublished(show, result);
			}
		}
	}

	/**
	 * A ring is attached on every call, copying the ringtone fields as they are.
	 */
	private static void setRing(ShowPostBase showPost, Show show) {
		MediaRing ring = new MediaRing();
		ring.setDuration(show.getRingtoneDuration()).setName(
				show.getRingtoneTitle());
		ring.setMime(show.getRingtoneMime())
				.setRefid(show.getRingtoneRefId())
				.setUrl(show.getRingtoneUrl());
		showPost.setRing(ring);
	}

	/**
	 * Video takes precedence. A non-empty video url sends a video with its snapshot; otherwise a
	 * non-empty image url sends an image; with neither, no media is set.
	 */
	private static void setMedia(ShowPostBase showPost, Show show) {
		if (!TextUtils.isEmpty(show.getVideoUrl())) {
			MediaVideo video = new MediaVideo();
			MediaVideo.Snapshot snapshot = new MediaVideo.Snapshot()
					.setMime(show.getVideoSnapshotMime()).setUrl(
							show.getVideoSnapshotUrl());
			video.setDuration(show.getVideoDuration()).setSnapshot(snapshot)
					.setRefid(show.getVideoRefId()).setUrl(show.getVideoUrl())
					.setMime(show.getVideoMime());
			showPost.setMedia(video);
		} else if (!TextUtils.isEmpty(show.getImageUrl())) {
			MediaImage image = new MediaImage();
			image.setUrl(show.getImageUrl()).setMime(show.getImageMime())
					.setRefid(show.getImageRefId());
			showPost.setMedia(image);
		}
	}

	/**
	 * Copies the local row id onto the result so replaceShowByRowid overwrites the same row. The
	 * mine flag is carried over only when true, and status is reset to 0.
	 */
	private void onShowPublished(Show show, Show result) {
		result.setRowid(show.getRowid());
		if (show.isMine()) {
			result.setMine(show.isMine());
		}
		result.setStatus(0);

		/*
		 * fill in the owner's contact name from the local contacts if missing
		 */
		ContactManager cm = ContactManager.GetInstance();
		// Applies only to shows not owned by the user whose result owner has no contact name. It
		// looks the owner's phone up in local contacts; an empty or missing name leaves the owner
		// unchanged.
		if (orig.isMine() == false && result.getOwner() != null
				&& TextUtils.isEmpty(result.getOwner().getContatName())) {
			String contactName = "";
			String mobile = result.getOwner().getPhone();
			if (!TextUtils.isEmpty(mobile)) {
				Contact contact = cm.getContactBriefByMobile(
						Utils.getContext(), mobile);
				if (contact != null) {
					contactName = contact.getFormatName();
				}
			}
			if (!TextUtils.isEmpty(contactName)) {
				result.getOwner().setContatName(contactName);
			}
		}

		// update database
		ShowManager.GetInstance().replaceShowByRowid(result);
		// cache file if possible
		ShowUtil.mvShowFileIfNeed(orig, result);
		// share if need.
		try {
			// Shares only when a share setting exists and either timeline is on or at least one
			// site is listed, pointing the share at the new server id. A ShowException here is
			// printed and does not stop the later steps.
			if (show.getShare() != null
					&& (show.getShare().isTimeline()
							|| (show.getShare().getSites() != null && show
									.getShare().getSites().length > 0))) {
				momoShow.shareShow(show.getShare().setId(result.getId()));
			}
		} catch (ShowException e) {
			e.printStackTrace();
		}
		// replace url
		ShowUtil.replaceLocalUrlWithRemoteUrl(orig, result);
		// notify ui that there is a show needing to be refreshed.
		if (show.isMine()) {
			IntentAction.sendMyShowChangedBroadCast(Utils.getContext());
		} else {
			IntentAction.sendContactShowChangedBroadCast(Utils.getContext());
		}
		// Runs last, after the database, files and broadcast are updated, with the executor's
		// original show.
		jobDone.onSuccess(orig, result);
	}
}
