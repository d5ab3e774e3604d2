package im.momo.show.tasks;

/**
 * The app's task base: android.os.AsyncTask, with init() to set it up from the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result>
		extends android.os.AsyncTask<Params, Progress, Result> {

	/**
	 * Loads the task classes on the calling thread. Call it from the main thread before a task
	 * may first be created on a worker thread, so results are delivered on the main thread on
	 * platforms that bind the task handler when the class loads.
	 */
	public static void init() {
		// Loading this class has loaded and initialized android.os.AsyncTask.
	}

	/**
	 * Starts a task that takes no parameters. Callers hold tasks as AsyncTask<?, ?, ?> or raw,
	 * where the inherited execute() would hand doInBackground(Void...) an Object[] it can't take.
	 */
	@SuppressWarnings("unchecked")
	public final android.os.AsyncTask<Params, Progress, Result> execute() {
		return execute((Params[]) null);
	}
}
