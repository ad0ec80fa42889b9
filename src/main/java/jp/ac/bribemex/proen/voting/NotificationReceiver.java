/*
 * Schedules and shows local notifications kept as a JSON array in preferences under
 * localNotification; each entry has alertId, fireDate in seconds, repeatInterval, alertBody and
 * uri. On boot it re-arms alarms for future or repeating entries. Any other broadcast is taken as
 * a fired alarm, which posts a notification, re-arms repeating entries and rewrites the list
 * without spent ones. getPendingAlarmIntent keys every alarm by alertId, so arming and cancelling
 * must use the same id.
 */
package jp.ac.bribemex.proen.voting;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.o2soft.lib.CommonLib;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent)
    {
		// A null action, as on the alarm broadcasts built by getPendingAlarmIntent, falls to the
		// fired-alarm branch.
		String action = intent.getAction();
		
		/**
		 * 端末起動時に保存済みの通知スケジュールを再登録する処理
		 */
		if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			try
			{
				
				JSONArray tmpArrays = null;
				String tmp = CommonLib.loadPreferences(context, "localNotification");
				// Unparseable stored text leaves the array null, so nothing is re-armed; an entry
				// missing alertId or fireDate throws, and the outer catch ends the whole pass.
				if (tmp != null && tmp.length() > 0) try {tmpArrays = new JSONArray(tmp);} catch (Exception e) {}
				
				if (tmpArrays != null)
				{
					int len = tmpArrays.length();
					for (int i = 0; i < len; i++)
					{
						JSONObject data = tmpArrays.getJSONObject(i);
						
						int alertId = data.getInt("alertId");
						int fireDate = data.getInt("fireDate");
						
						AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						PendingIntent cancelSender = getPendingAlarmIntent(context, alertId, null, null);
						am.cancel(cancelSender);
						// The PendingIntent is cancelled as well as the alarm, so the next
						// getBroadcast for this id builds a fresh one carrying this entry's
						// extras; with flag 0, an existing match would come back unchanged.
						cancelSender.cancel();
						
						
						int tmpNow = (int) (System.currentTimeMillis() / 1000);
						// The 1000L keeps the product a long: fireDate 3000 gives 3,000,000 ms,
						// and values near int's limit would overflow in int arithmetic.
						long nextNotification = fireDate * 1000L;
						// 繰り返しのスケジュールは次回の日時に再設定
						String tmpRepeat = data.optString("repeatInterval");
						if (tmpRepeat.length() > 0) nextNotification = CommonLib.getRepeatTime(tmpRepeat, fireDate) * 1000L;
						// Past entries that don't repeat are not rescheduled but stay stored until
						// the next alarm prunes them.
						if (nextNotification > tmpNow * 1000L)
						{
							// 未来のスケジュールを再設定
							PendingIntent sender = getPendingAlarmIntent(context, alertId, data.getString("alertBody"), data.getString("uri"));
							am.set(AlarmManager.RTC_WAKEUP, nextNotification, sender);
						}
						
						
						
					}
				}
				
			} catch (Exception e) {
			}
			
		}
		else
		{
			String alertBody = intent.getStringExtra("alertBody");
			
			try
			{
				// Seconds since the epoch, used as both notification id and request code so each
				// alarm gets its own. Two alarms firing within one second share an id, and the
				// later one replaces the earlier.
				int number = (int) (System.currentTimeMillis() / 1000 );
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notify = new Notification(R.drawable.ic_launcher, alertBody, System.currentTimeMillis());
				Intent i = new Intent(context, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("start_param", "FromNotification");
				String alertUri = null;
				try{alertUri = intent.getStringExtra("uri");} catch (Exception e) {}
				i.putExtra("url", alertUri);
				
				int alertId = 0;
				// The fired alert's id is needed only below, to drop its stored entry. The default
				// of 0 for a missing extra matches only an entry whose id is 0.
				try{alertId = intent.getIntExtra("alertId", 0);} catch (Exception e){}
				i.putExtra("alertId", number);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, number, i, PendingIntent.FLAG_UPDATE_CURRENT);
				
				notify.setLatestEventInfo(context.getApplicationContext(), context.getString(R.string.app_name), alertBody, pendingIntent);
				
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults = Notification.DEFAULT_ALL;
				notify.number = number;
				nm.notify(number, notify);
				
				JSONArray tmpArrays = null;
				JSONArray saveArrays = new JSONArray();
				String tmp = CommonLib.loadPreferences(context, "localNotification");
				if (tmp != null && tmp.length() > 0) try {tmpArrays = new JSONArray(tmp);} catch (Exception e) {}
				if (tmpArrays != null)
				{
					int len = tmpArrays.length();
					for (int i1 = 0; i1 < len; i1++)
					{
						JSONObject obj = tmpArrays.getJSONObject(i1);
						
						// 送信済みのスケジュールを削除
						int tmpAlertId = obj.getInt("alertId");
						int tmpFireDate = obj.getInt("fireDate");
						int tmpNow = (int) (System.currentTimeMillis() / 1000);
						
						
						boolean isRepeat = false;
						
						// getString throws when repeatInterval is absent, and the outer catch then
						// skips saving the pruned list.
						String tmpRepeat = obj.getString("repeatInterval");
						if (tmpRepeat != null && tmpRepeat.length() > 0)
						{
							long nextNotification = CommonLib.getRepeatTime(tmpRepeat, tmpFireDate) * 1000L;
							// A positive next time marks the entry as repeating and arms it for
							// that time.
							if (nextNotification > 0)
							{
								isRepeat = true;
								
								// 繰り返しPUSH設定
								PendingIntent sender = getPendingAlarmIntent(context, tmpAlertId, obj.getString("alertBody"), obj.getString("uri"));
								
								AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
								am.set(AlarmManager.RTC_WAKEUP, nextNotification, sender);
							}
						}
						
						// && binds before ||, so an entry stays if it repeats, or if it is another
						// alert not yet due. For example, after alert 5 fires, a one-off entry 5
						// is dropped, and so is an entry 7 whose fireDate has passed.
						if (alertId != tmpAlertId && tmpFireDate > tmpNow || isRepeat) saveArrays.put(obj);
						
						
					}
					
					if (saveArrays.length() > 0)
					{
						tmp = saveArrays.toString();
						CommonLib.savePreferences(context, "localNotification", tmp);
					}
					else
					{
						// An empty list is saved as an empty string, which both load checks treat
						// as no data.
						CommonLib.savePreferences(context, "localNotification", "");
					}
					
				}
			
			} catch (Exception e) {
			}
		}
    }
	
	private PendingIntent getPendingAlarmIntent(Context context, int alertId, String alertBody, String alertUri)
	{
		Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("alertId", alertId);
        intent.putExtra("alertBody", alertBody);
        // Without a uri the notification's tap only brings the app up.
        if (alertUri != null && alertUri.length() > 0) intent.putExtra("uri", alertUri);
        // PendingIntent matching ignores extras, so the null-body intent built for cancelling
        // matches the one armed with the same alertId.
        return PendingIntent.getBroadcast(context, alertId, intent, 0);
	}
}
