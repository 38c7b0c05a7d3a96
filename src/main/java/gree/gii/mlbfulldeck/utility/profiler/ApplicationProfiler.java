package gree.gii.mlbfulldeck.utility.profiler;

import android.content.Context;
import android.os.Debug;

import gree.gii.mlbfulldeck.utility.PreferencesManager;

/**
 * Native calls for device information.
 */
public class ApplicationProfiler {
	private static final String TAG = ApplicationProfiler.class.getName();

	private static final String TOTAL_MEMORY = "totalmem";
	private static final String AVAILABLE_MEMORY = "availablemem";
	private static final long BYTES = 1024;

	private static int memPercent = 0;

	/**
	 * Get total memory size. Only do it once for each time of applcation.
	 * 
	 * @param Context
	 * @return totalMemory
	 * 
	 */
	public static long getTotalMemory(Context context) {
		// get memory from the preferences if it was stored before
		long totalMemory = PreferencesManager.getSharedPreferences(context).getLong(TOTAL_MEMORY,
				0);
		// A stored 0, which is also the default when the key is missing, means the value has not
		// been measured yet. After the first measurement, later calls return the stored value
		// instead of measuring again.
		if (totalMemory < 1) {
			// maxMemory() gives bytes, so this stores KB. For example, 67108864 / 1024 = 65536.
			totalMemory = Runtime.getRuntime().maxMemory() / BYTES;
			PreferencesManager.setPreference(TOTAL_MEMORY, totalMemory, context);
		}
		return totalMemory;
	}

	/**
	 * Get available memory size. Only do it once for each time of applcation.
	 * 
	 * @param Context
	 * @return availableMemory
	 */
	public static long getAvailableMemory(Context context) {
		long availableMemory = PreferencesManager.getSharedPreferences(context).getLong(
				AVAILABLE_MEMORY, 0);
		if (availableMemory < 1) {
			// totalMemory() is the heap the runtime currently holds, not its limit. Like the
			// total, it is measured once, and later calls return the first reading.
			availableMemory = Runtime.getRuntime().totalMemory() / BYTES;
			PreferencesManager.setPreference(AVAILABLE_MEMORY, availableMemory, context);
		}
		return availableMemory;
	}

	/**
	 * Get current memory usage.
	 * 
	 * @param Context
	 * @return usedMemory
	 */
	public static long getCurrentMemoryUsage(Context context) {
		// get the used memory and caculate memory percentage
		long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		// This updates the value returned by getMemoryUsagePercentage(). Adding 0.5 before the int
		// cast rounds to the nearest whole number, so 33.6 becomes 34.
		memPercent = (int) (usedMemory * 100f / Runtime.getRuntime().totalMemory() + 0.5);
		return usedMemory / BYTES;
	}

	/**
	 * Get memory usage persetage.
	 * 
	 * @return memory usage as a percentage.
	 * 
	 */
	public static int getMemoryUsagePercentage() {
		// This is the value from the last getCurrentMemoryUsage() call, or 0 if it has never been
		// called.
		return memPercent;
	}

	/**
	 * Returns amount of allocated memory.
	 * 
	 * @return Allocated memory in KB
	 */
	public static long getNativeHeap() {
		// The native heap size is in bytes, so dividing by 1024 gives KB.
		return Debug.getNativeHeapAllocatedSize() / BYTES;
	}

}
