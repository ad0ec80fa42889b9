/*
 * Shows a single full-screen text view, centred white on black, with the installed package's
 * version name, the Conf.APPLICAN_VER constant and the stored contents_version preference.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import jp.co.seltazo.html5app.common.Conf;
import jp.o2soft.lib.CommonLib;

/**
 * Shows the app's versionName, the runtime version and the stored contents version.
 */
public class VersionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Stays empty if the package lookup throws, so the screen still opens with a blank app
		// version.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		// loadPreferences gives "" for a key never saved, so before contents are stored the
		// contents version shows as blank.
		TextView text = CommonLib.makeTextView(this,
				"App Version : " + versionName
				+ "\nApplican Version : " + Conf.APPLICAN_VER
				+ "\nContents Version : " + CommonLib.loadPreferences(this, "contents_version"),
				17, Color.WHITE, Gravity.CENTER);
		text.setBackgroundColor(Color.BLACK);
		setContentView(text);
	}
}
