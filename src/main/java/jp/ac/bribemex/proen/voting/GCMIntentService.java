/*
 * Receives the push service's callbacks. A new registration id is saved and reported through
 * SystemController, and unregistration and errors are stored as text in preferences. Each incoming
 * message becomes a system notification that opens MainActivity. Failures while reporting, storing
 * and posting are caught and dropped.
 */
package jp.ac.bribemex.proen.voting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.o2soft.lib.CommonLib;

public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
    	super(Conf.GCM_SENDER_ID);
    }

    @Override
    public void onRegistered(Context ctx, String regId) {
    	// A null or empty id does nothing, leaving the saved gcm_id and the server flag untouched.
    	if (regId != null && regId.length() > 0) {
    		CommonLib.savePreferences(ctx, "gcm_id", regId);
    		
        	if (!GCMRegistrar.isRegisteredOnServer(this)) {
        		GCMRegistrar.setRegisteredOnServer(ctx, true);
        	}
        	
        	try {
        		SystemController sys = SystemController.getInstance();
        		// Runs after the id is saved; any exception from reporting it is swallowed, so
        		// registration still counts as done.
        		sys.sendDeviceToken();
        	} catch (Exception e) {
        	}
    	}
    }

    @Override
    protected void onUnregistered(Context ctx, String regId) {
    	// Both this callback and onError write to one preferences key, and the prefix shows which
    	// callback wrote the text.
    	sendMessage(ctx, "onUnregistered:" + regId);
    }
    
    @Override
    public void onError(Context ctx, String errorId) {
    	sendMessage(ctx, "onError:" + errorId);
    }

    @Override
    protected void onMessage(Context ctx, Intent intent) {
    	String message  = intent.getStringExtra("message");
    	// The extra keys are message and uri; a missing uri arrives as null and is left off the
    	// launch intent.
    	String url	    = intent.getStringExtra("uri");
    	
    	GCMIntentService.generateNotification(ctx, message, url);
    }
    
	private void sendMessage(Context ctx, String message) {
		try {
			CommonLib.savePreferences(ctx, "GCMIntentService", message);
		} catch (Exception e) {
		}
	}
    
    /**
     * Create a notification to inform the user that server has sent a message.
     * @param context
     * @param message
     * @param uri
     */
    private static void generateNotification(Context context, String message, String uri) {
    	NotificationManager nm;
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        String title = context.getString(R.string.app_name);
        
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP with SINGLE_TOP brings that instance
        // forward with this intent instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |  Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("start_param", "FromNotification");
        if (uri != null) {
        	notificationIntent.putExtra("url", uri);
        }
        
		// Request code 0 with FLAG_UPDATE_CURRENT makes every push share one PendingIntent, whose
		// extras are replaced by the newest url.
		PendingIntent intent =
			PendingIntent.getActivity(
				context,
				0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = new Notification(icon, message, when);
        
        notification.setLatestEventInfo(context, title, message, intent);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;
        
        try {
        	// Id 0 means each new push replaces the notification still shown from the previous
        	// one.
        	nm.notify(0, notification);
        } catch (Exception e) {
        }
    }
}
