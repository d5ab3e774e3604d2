/*
 * Uploads one show in its own background task. job checks login and builds a key from the show. It
 * starts a task unless one is registered under that key or the batch pass in UploadLocalShowTask
 * is handing off the same show. The task runs UploadShowTaskExecutor with the force flag from the
 * show's share settings. On success it saves the user's own result as the current show, then
 * forwards both outcomes to the caller's optional callback.
 */
package im.momo.show.tasks;

import android.content.Context;
import android.util.Log;

import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.ConfigHelper;

import im.momo.show.utils.android.DeviceUtil;
import im.momo.show.utils.android.TaskManager;

import org.json.JSONException;

public class UploadSingleShowTask extends AsyncTask<Void, Void, Void> {
    private final static String TAG = "UploadSingleShowTask";
    private Show show;
    private UploadShowTaskExecutor.JobDone jobDone;
    /**
     * Static, so every instance uses the context from the latest job call.
     */
    private static Context mContext;
    private String taskKey;

    /**
     * Starts the upload without a caller callback.
     */
    public static void job(Context context, Show show) {
        job(context, show, null);
    }

    public static void job(Context context, Show show, UploadShowTaskExecutor.JobDone jobDone) {
        if (GlobalManager.hasLogined() == false) {
            // not logined. do nothing.
            return;
        }
        mContext = context;
        String taskKey = getTaskKey(show);
        AsyncTask<?, ?, ?> task = TaskManager.forceTaskRunning(taskKey);
        // Skips if a task with this key is registered or the batch pass is on this show, so one
        // show is not uploaded twice.
        if (task == null && !UploadLocalShowTask.isCurrentTaskRunning(taskKey)) {
            task = new UploadSingleShowTask(show, taskKey, jobDone);
            TaskManager.addTaskIfNeeded(taskKey, task);
            task.execute();
        }
    }

    /**
     * The key is the class name plus the row id when that id is positive; otherwise it is mobile
     * plus the mine flag. For example, row id 7 gives the class name followed by 7, and an unsaved
     * own show with mobile 123 gives the class name followed by 123true.
     */
    public static String getTaskKey(Show show) {
        String taskKey = UploadSingleShowTask.class.getName();
        if (show.getRowid() > 0) {
            taskKey += show.getRowid();
        } else {
            taskKey += show.getMobile() + show.isMine();
        }
        return taskKey;
    }

    /**
     * True on wifi, or when the show's share settings force upload over the mobile network.
     */
    public static boolean needUploadImmediately(Context context, Show show) {
        return DeviceUtil.isWifiConnected(context) || isForceUploadEnabled(show);
    }

    /**
     * False for a null show or for a show without share settings.
     */
    public static boolean isForceUploadEnabled(Show show) {
        return show != null && show.getShare() != null
                && show.getShare().isMobileNetworkUploadForce();
    }

    UploadSingleShowTask(Show show, String taskKey,
            UploadShowTaskExecutor.JobDone jobDone) {
        this.show = show;
        this.taskKey = taskKey;
        this.jobDone = jobDone;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // The flag reaches preparation through the executor's Prepared.isForced.
        boolean uploadEnabled = isForceUploadEnabled(show);
        Log.i(TAG, "executing: " + uploadEnabled);
        new UploadShowTaskExecutor(show, new UploadShowTaskExecutor.JobDone() {
            @Override
            public void onSuccess(Show orig, Show result) {
                // The user's own shows are saved as JSON under the current-show config key; a JSON
                // error is printed and the caller is still notified.
                if (orig.isMine() || result.isMine()) {
                    try {
                        ConfigHelper
                                .getInstance(mContext)
                                .saveKey(ConfigHelper.CONFIG_MY_CURRENT_SHOW,
                                        new ShowParser().toJSONObject(result)
                                                .toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (jobDone != null) {
                    jobDone.onSuccess(orig, result);
                }
            }

            @Override
            public void onFailure(Show show) {
                if (jobDone != null) {
                    jobDone.onFailure(show);
                }
            }
        }, uploadEnabled);
        // Removing the key after the executor is built lets a later job call for this show start a
        // new task.
        TaskManager.removeTask(taskKey);
        return null;
    }
}
