/*
 * Service that forces an immediate results fetch: it zeroes the stored results time, starts
 * BetResultService and then stops itself.
 */
package com.welrodor.mark6draw;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class BetResultServiceEntry extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		SharedPreferences.Editor ed = getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE).edit();
		
		// make sure we immediately read results 
		ed.putLong(getResources().getString(R.string.get_results_time_key), 0);
		// commit writes synchronously, so the zeroed time is stored before BetResultService is
		// started.
		ed.commit();
		
		startService(new Intent(this, BetResultService.class));
		
		stopSelf();
		
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
}
