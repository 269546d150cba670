/*
 * On any broadcast it receives, re-arms the results alarm by handing the saved results time to
 * SetRtcAlarmMgrSrv.
 */
package com.welrodor.mark6draw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// reschedule the alarm for fetching results if a time was saved
		long reminderTimeInMillis;
		reminderTimeInMillis = context.getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE).getLong(context.getResources().getString(R.string.get_results_time_key), 0);
		
		// A zero or missing time schedules nothing; zero is also the value BetResultServiceEntry
		// writes to force an immediate fetch.
		if (reminderTimeInMillis > 0)
		{
			Intent setAlarmIntent = new Intent(context, SetRtcAlarmMgrSrv.class);
			setAlarmIntent.putExtra("com.welrodor.mark6draw.Rtc_Schedule_Time_Key", reminderTimeInMillis);
			context.startService(setAlarmIntent);
		}
	}
}
