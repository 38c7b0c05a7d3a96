/*
 * When Constants.DEBUG is set, a background loop wakes every 350 ms and has the UI thread write
 * heap use, cached available memory and the usage percentage into the memory TextView. The view is
 * hidden at construction, shown once the loop starts and hidden again in onPostExecute. show and
 * tv are static, so every instance shares them, and each new constructor rebinds tv to its own
 * activity's view.
 */
package gree.gii.mlbfulldeck.utility.profiler;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.talveren.marketing.Constants;

import gree.gii.mlbfulldeck.R;

/**
 * This async task was to implement the profilling code and make it only available in debug mode.
 * 
 */
public class UpdateProfilerAsyncTask extends AsyncTask<Integer, Integer, Integer> {
	private static final String TAG = UpdateProfilerAsyncTask.class.getName();
	private static final int SHOWTIME = 350;

	private Activity activity;
	private static boolean show = true;
	private static TextView tv;
	private StringBuilder sb;

	public UpdateProfilerAsyncTask(Activity activity) {
		this.activity = activity;
		tv = (TextView) activity.findViewById(R.id.memory_tv);
		// hide the profiler textview at the beginning.
		tv.setVisibility(View.GONE);
	}

	public static void setShow(boolean show) {
		UpdateProfilerAsyncTask.show = show;
		hideProfilerTextView();
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		if (Constants.DEBUG) {
			// Views change on the UI thread only.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					showProfilerTextView();
				}
			});
			// Nothing here sets show back to true, so after setShow(false) a new task loops only
			// if setShow(true) is called first; an interrupt is only printed and the loop goes on.
			while (show) {
				try {
					Thread.sleep(SHOWTIME);
					publishProgress(params);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateMemoryTextView();
	}

	@Override
	protected void onPostExecute(Integer result) {
		hideProfilerTextView();
	}

	private void updateMemoryTextView() {
		// getCurrentMemoryUsage must run before getMemoryUsagePercentage because it recomputes the
		// stored percentage; the text reads like "m:20480kb/32768kb, 63%".
		Long current = ApplicationProfiler.getCurrentMemoryUsage(activity);
		Long available = ApplicationProfiler.getAvailableMemory(activity);
		int percent = ApplicationProfiler.getMemoryUsagePercentage();
		sb = new StringBuilder("m:").append(current).append("kb/").append(available).append("kb, ")
				.append(percent).append("%");
		tv.setText(sb.toString());
	}

	public static void hideProfilerTextView() {
		if (tv != null)
			tv.setVisibility(View.GONE);
	}

	public static void showProfilerTextView() {
		if (tv != null)
			tv.setVisibility(View.VISIBLE);
	}

}
