/*
 * Runs one background pass that uploads every unpublished show. A static job call checks login,
 * stores the context and starts the pass under a fixed TASK_KEY unless TaskManager already holds
 * one. The pass loads the unpublished list and checks wifi for each show. It skips any show that
 * already has a single-upload task, then hands the show to UploadShowTaskExecutor. While it does
 * so, currentTaskKey names that show, so UploadSingleShowTask can ask isCurrentTaskRunning and
 * avoid a duplicate upload. Success callbacks either delete the stored row or make the result the
 * current show config.
 */
package im.momo.show.tasks;

import android.content.Context;
import android.util.Log;

import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.types.Group;
import com.dorviria.show.types.Show;

import im.momo.show.utils.ShowUtil;
import im.momo.show.utils.android.DeviceUtil;
import im.momo.show.utils.android.TaskManager;

/**
 * this task will upload every unpublished local show one by one while WIFI is
 * connected.
 * 
 */
public class UploadLocalShowTask extends AsyncTask<Void, Void, Void> {
	private final static String TAG = "UploadLocalShowTask";
	private final static String TASK_KEY = "upload.local.show";
	private int count = 0;
	private int index = 0;
	private int mineCount = 0;
	private int mineDelCount = 0;
	private String currentTaskKey = "";
	private static Context mContext;

	/**
	 * Does nothing when not logged in. The context goes into a static field, so a running pass
	 * uses whichever context the latest caller gave.
	 */
	public static void job(Context context) {
		Log.i(TAG, "trying to upload local show");
		if (GlobalManager.hasLogined() == false) {
			// not logined. do nothing.
			return;
		}
		mContext = context;
		// A non-null result is taken as a pass already registered, so a second call while one runs
		// starts nothing.
		AsyncTask<?, ?, ?> task = TaskManager.forceTaskRunning(TASK_KEY);
		if (task == null) {
			task = new UploadLocalShowTask();
			TaskManager.addTaskIfNeeded(TASK_KEY, task);
			task.execute();
		}
	}

	/**
	 * Empty while no show is being handed off; both callbacks reset it to empty.
	 */
	public String getCurrentTaskKey() {
		return currentTaskKey;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		ShowManager sm = ShowManager.GetInstance();
		Group<Show> showList = sm.getAllUnpublishedShowList();
		for (Show show : showList) {
			if (show.isMine()) {
				mineCount++;
			}
		}
		count = showList.size();
		index = 0;
		for (Show showFilter : showList) {
			String taskKey = null;
			index++;
			taskKey = UploadSingleShowTask.getTaskKey(showFilter);
			// Wifi is checked per show, so losing the connection skips the remaining shows without
			// ending the loop.
			if (DeviceUtil.isWifiConnected(mContext)) {
				AsyncTask<?, ?, ?> task = TaskManager
						.forceTaskRunning(taskKey);
				// A show with its own single-upload task already registered under the same key is
				// left to that task.
				if (task == null) {
					// Set before the executor is built so isCurrentTaskRunning reports this show
					// as in progress during the handoff.
					currentTaskKey = taskKey;
					// Re-reads the show by row id instead of uploading the list entry, so its
					// current stored state is used.
					Show show = sm.getShowByRowid(showFilter.getRowid());
					new UploadShowTaskExecutor(show,
							new UploadShowTaskExecutor.JobDone() {
								@Override
								public void onSuccess(Show orig, Show result) {
									// Counts as the user's own if either the local copy or the
									// server result is marked mine.
									boolean isMine = orig.isMine()
											|| result.isMine();
									boolean canBeDeleted = false;
									if (isMine) {
										// A remaining unpublished count above zero allows deleting
										// the published row; a count of 0 keeps it. Own shows
										// check the user's count, and others check the count for
										// the original's mobile.
										int count = ShowManager
												.GetInstance()
												.getMyUnpublishedCount();
										if (count > 0) {
											canBeDeleted = true;
										}
									} else {
										int count = ShowManager
												.GetInstance()
												.getContactUnpublishedCount(
														orig.getMobile());
										if (count > 0) {
											canBeDeleted = true;
										}
									}
									currentTaskKey = "";
									if (isMine) {
										mineDelCount++;
									}
									if (canBeDeleted) {
										ShowManager.GetInstance()
												.deleteShowByRowid(
														result.getRowid());
									} else if (isMine) {
										ShowUtil.replaceCurrentShowConfig(
												result, mContext);
									}
								}

								@Override
								public void onFailure(Show orig) {
									currentTaskKey = "";
								}
							},
							UploadSingleShowTask.isForceUploadEnabled(show));
				}
			}
		}
		// Unregisters the pass so the next job call can start a new one.
		TaskManager.removeTask(TASK_KEY);
		return null;
	}

	/**
	 * True only when the task registered under TASK_KEY is an UploadLocalShowTask whose current
	 * key equals taskKey; a task of any other type gives false.
	 */
	public static boolean isCurrentTaskRunning(String taskKey) {
		AsyncTask<?, ?, ?> task = TaskManager.forceTaskRunning(TASK_KEY);
		if (task != null && task instanceof UploadLocalShowTask) {
			UploadLocalShowTask uploadTask = (UploadLocalShowTask) task;
			return uploadTask.getCurrentTaskKey().equals(taskKey);
		}
		return false;
	}
}
