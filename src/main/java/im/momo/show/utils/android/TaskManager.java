/*
 * Keeps one AsyncTask per string key in a static registry, so callers can look up, start or
 * replace the background job tied to that key. addTaskIfNeeded first calls forceTaskRunning, which
 * starts a pending task, keeps a running one and drops a finished one. A new task is registered
 * only when nothing usable is left. The registry and lock are static, so every caller in the
 * process shares the same tasks.
 */
package im.momo.show.utils.android;

import android.util.Log;

import im.momo.show.tasks.AsyncTask;

import java.util.concurrent.ConcurrentHashMap;

public class TaskManager {

    private static final String TAG = "TaskManager";

    /**
     * Entries leave only through removeTask, addTask replacing them, or forceTaskRunning finding
     * them neither pending nor running.
     */
    private static final ConcurrentHashMap<String, AsyncTask> tasks = new ConcurrentHashMap<String, AsyncTask>();
    private static final Object monitor = new Object();

    public static final String KEY_UPLOAD_LOCAL_SHOW = "upload.local.show";

    /**
     * Returns a task only if it is pending (then executed here) or already running; any other
     * status removes the entry and yields null, so the caller may register a fresh task.
     */
    public static AsyncTask forceTaskRunning(String key) {
        synchronized (monitor) {
            Log.i(TAG, "forceTaskRunning: " + key);
            if (!tasks.containsKey(key)) {
                return null;
            }

            AsyncTask task = tasks.get(key);
            Log.i(TAG, "forceTaskRunning: " + key + " : " + task.getStatus());
            if (task.getStatus() == AsyncTask.Status.PENDING) {
                task.execute();
            } else if (task.getStatus() != AsyncTask.Status.RUNNING) {
                tasks.remove(key);
                task = null;
            }
            return task;
        }
    }

    public static boolean hasTask(String key) {
        synchronized (monitor) {
            return tasks.containsKey(key);
        }
    }

    /**
     * The new task is stored but not executed; a later forceTaskRunning on the same key starts it
     * while still PENDING. With a RUNNING task under the key, the passed task is discarded and the
     * running one returned.
     */
    public static AsyncTask addTaskIfNeeded(String key, AsyncTask task) {
        AsyncTask old = forceTaskRunning(key);
        if (old == null) {
            addTask(key, task);
        }

        return tasks.get(key);
    }

    /**
     * Replaces whatever is stored under the key, whatever its status.
     */
    protected static void addTask(String key, AsyncTask task) {
        synchronized (monitor) {
            if (tasks.containsKey(key)) {
                Log.i(TAG, "already contains: " + tasks.get(key).getStatus());
                tasks.remove(key);
            }

            tasks.put(key, task);
        }
    }

    public static void removeTask(String key) {
        if (tasks.containsKey(key)) {
            synchronized (monitor) {
                tasks.remove(key);
            }
        }
    }
}
