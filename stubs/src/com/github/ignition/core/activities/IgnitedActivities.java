// Stand-in for ignition's IgnitedActivities (not served by any registry): tells whether the app
// has left the foreground, from the activity manager's running tasks and app processes.
package com.github.ignition.core.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class IgnitedActivities
{
	/**
	 * True when the front task's top activity belongs to another package, or when the app's
	 * process is no longer in the foreground. Without that information it answers false.
	 */
	public static boolean isApplicationBroughtToBackground(Activity activity)
	{
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = activity.getPackageName();

		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty())
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			if (topActivity != null && !topActivity.getPackageName().equals(packageName))
				return true;
		}

		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null)
		{
			int myPid = android.os.Process.myPid();
			for (ActivityManager.RunningAppProcessInfo process : processes)
			{
				if (process.pid == myPid || activity.getApplicationInfo().processName.equals(process.processName))
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
