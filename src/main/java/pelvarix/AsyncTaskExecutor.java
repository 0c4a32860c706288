package pelvarix;

import android.os.AsyncTask;

public class AsyncTaskExecutor {
	
	/** 
	 * Runs the task on {@link android.os.AsyncTask#THREAD_POOL_EXECUTOR}
	 * to allow concurrency of tasks.
	 */
	public static void executeOnThreadPool(AsyncTask task) {
		// THREAD_POOL_EXECUTOR lets tasks run in parallel instead of queuing serially, and the
		// task receives no parameters.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null); 
	}
}
