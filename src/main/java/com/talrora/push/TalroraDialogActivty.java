/*
 * Shows a pushed message as a centred dialog on a translucent full-screen overlay, built in code
 * from intent extras ("title", "message", "pushId", "url", "STARTACTIVITY") and a serialized
 * configuration under "CONFIG". onCreate sets up the root frame, calls createDialog and then wakes
 * the screen. createDialog first resolves the style through checkCustomize or setDefaultDialog.
 * Both of these assign the three GradientDrawable fields as a side effect and return a
 * configuration that holds stroke, text and label values. createDialog then combines the fields
 * with that returned configuration. The open button may report the push as opened on a background
 * thread, then either views the URL or launches the named activity, and onDestroy releases the
 * wake lock taken by turnOnScreen.
 */
package com.talrora.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrora.TalroraPush;

import java.util.List;

/**
 * TalroraDialogActivtyクラスです。
 */
@SuppressLint({ "InlinedApi", "NewApi", "Wakelock" })
public class TalroraDialogActivty extends Activity {
	// Tag for the error logged when reporting an opened push fails on the background thread.
	private static final String LOG_TAG = TalroraDialogActivty.class.getName();
	// Copied from the configuration in createDialog; sendOpened is called only when this is true
	// and mPushID is non-null.
	private boolean mOpenFlg;
	// When true and the "url" extra is non-empty, the open button starts an ACTION_VIEW intent for
	// the URL instead of launching the STARTACTIVITY class.
	private boolean mImplicitIntentFlg;
	// Raw "pushId" extra; it is converted with Integer.parseInt only inside the background thread,
	// so a non-numeric value ends up in the catch block there rather than on the UI thread.
	private String mPushID;
	// Acquired in turnOnScreen and released in onDestroy; it stays null if turnOnScreen never ran.
	private PowerManager.WakeLock mWakelock;

	// Setting String
	private final String choices_yes = "表示";
	// Default label for the close button; each branch of setDefaultDialog writes it, and
	// choices_yes, into the configuration it returns, and checkCustomize may override them
	// afterwards.
	private final String choices_no = "閉じる";
	// The same instance becomes the background of both buttons, so a stroke or colour change to it
	// shows on both.
	private GradientDrawable mButtonGradientDrawable;
	// Assigned in every branch of setDefaultDialog and possibly replaced in checkCustomize;
	// createDialog adds the stroke from the returned configuration.
	private GradientDrawable mTitleGradientDrawable;
	// Background of the whole dialog; built like the title drawable, with its stroke also applied
	// in createDialog.
	private GradientDrawable mBodyGradientDrawable;

	// Full-screen root; the dialog panel is its only child, added at the end of createDialog.
	FrameLayout mFrameLayout;
		

	/**
	 * {@inheritDoc}
	 */
	@SuppressLint("Wakelock")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFrameLayout = new FrameLayout(this);
		// ARGB colour with partial alpha, so the screen behind shows through dimmed around the
		// dialog.
		mFrameLayout.setBackgroundColor(Color.parseColor("#A0000000"));
		mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setContentView(mFrameLayout);
		// No null check follows: createDialog calls isOpenFlg on this value immediately, so the
		// "CONFIG" extra must be present.
		TalroraPushConfiguration conf = (TalroraPushConfiguration) getIntent().getSerializableExtra("CONFIG");
		createDialog(conf);
		// Runs after the content view is built, so the dialog is already in place when the screen
		// comes on.
		turnOnScreen();
	}

	// Wakes the device for the dialog. It takes a full wake lock with ACQUIRE_CAUSES_WAKEUP and
	// lets the window show over the lock screen, then polls the screen state on the calling
	// thread, which blocks until the screen is on or the time cap below is reached.
	protected void turnOnScreen() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				TalroraDialogActivty.class.getName());
		mWakelock.acquire();
		// Without this flag the dialog could sit behind the keyguard even after the screen turns
		// on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		long curTime = System.currentTimeMillis();
		// ----------- Turn on Screen ------------
		while (!pm.isScreenOn()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}

			// Cap of 9999 ms: if the screen never reports on, the loop gives up after about ten
			// seconds rather than spinning forever.
			if (System.currentTimeMillis() - curTime > 9999) {
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isHeld guards against releasing a lock that was never acquired or was already released.
		if (mWakelock != null && mWakelock.isHeld()) {
			mWakelock.release();
		}
	}

	// Reads the extras and builds the title row, message row and button row into one vertical
	// panel, centred in mFrameLayout, then wires both buttons. The style must be resolved first,
	// because the title, button and body drawable fields are only assigned inside checkCustomize
	// or setDefaultDialog, and the stroke calls below dereference them.
	@SuppressWarnings("deprecation")
	@SuppressLint({ "InlinedApi" })
	void createDialog(TalroraPushConfiguration conf) {
		// Data
		String subjectString = (String) getIntent().getExtras().get("title");
		// getExtras() is used without a null check here and in later reads, so the activity must
		// be started with extras.
		String msgString = (String) getIntent().getExtras().get("message");
		mPushID = (String) getIntent().getExtras().get("pushId");
		mOpenFlg = conf.isOpenFlg();
		mImplicitIntentFlg = conf.isImplicitIntent();

		// if setting customize
		TalroraPushConfiguration setting = null;
		// Both paths return a fresh configuration and reassign the three drawable fields; the
		// customised path starts from the defaults for the chosen type and overlays the caller's
		// values.
		if(conf.isCustomFlg()){
			setting = checkCustomize(conf);
		} else {
			setting = setDefaultDialog(conf);
		}

		// Body Dialog
		// Icon
		ImageView appIcon = new ImageView(this);
		// getIcon may return null, which simply leaves the image view empty.
		appIcon.setImageDrawable(getIcon());
		LayoutParams appIconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		appIcon.setLayoutParams(appIconParams);
		// Title
		TextView title = new TextView(this);
		title.setSingleLine();
		title.setFocusableInTouchMode(true);
		title.setEllipsize(TruncateAt.END);
		// Sizes from the configuration are in sp, so they follow the user's font scale.
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, setting.getTitleGradientDrawable().getTextSize());
		title.setTextColor(Color.parseColor(setting.getTitleGradientDrawable().getTextColor()));
		title.setGravity(Gravity.CENTER_VERTICAL);
		// Only a 6 dp left gap separates the text from the icon.
		title.setPadding(convertDpToPixel(6), convertDpToPixel(0), convertDpToPixel(0), convertDpToPixel(0));
		LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, convertDpToPixel(45));
		title.setLayoutParams(titleParams);
		title.setText(subjectString);

		// Stroke width and colour live in the configuration rather than on the drawable, so they
		// are applied here. A later setStroke on the same drawable replaces an earlier one.
		mTitleGradientDrawable.setStroke(setting.getTitleGradientDrawable().getStrokeWidth(), Color.parseColor(setting.getTitleGradientDrawable().getStrokeColor()));

		// Title Layout View
		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// These margins and the padding below are raw pixels, unlike the dp-converted sizes
		// elsewhere.
		titleLayoutParams.setMargins(15, 15, 15, 15);
		titleLayoutParams.gravity = Gravity.RIGHT;
		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.addView(appIcon);
		titleLayout.addView(title);
		titleLayout.setLayoutParams(titleLayoutParams);
		titleLayout.setPadding(10, 10, 10, 10);
		titleLayout.setBackgroundDrawable(mTitleGradientDrawable);

		// Message
		TextView msg = new TextView(this);
		msg.setEllipsize(TruncateAt.END);
		msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, setting.getBodyGradientDrawable().getTextSize());
		msg.setTextColor(Color.parseColor(setting.getBodyGradientDrawable().getTextColor()));
		// setMessageSize replaces the layout params with a fixed 300 dp width and a height chosen
		// from the message length.
		msg = setMessageSize(msg);
		msg.setText(msgString);

		LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		messageLayoutParams.setMargins(15, 10, 15, 10);
		messageLayoutParams.gravity = Gravity.RIGHT;
		LinearLayout messageLayout = new LinearLayout(this);
		messageLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The negative top padding, -3 dp, pulls the message up slightly toward the title row.
		messageLayout.setPadding(convertDpToPixel(6), convertDpToPixel(-3), convertDpToPixel(6), convertDpToPixel(0));
		messageLayout.setLayoutParams(messageLayoutParams);
		messageLayout.addView(msg);

		// Buttons
		mButtonGradientDrawable.setStroke(setting.getButtonGradientDrawable().getStrokeWidth(), Color.parseColor(setting.getButtonGradientDrawable().getStrokeColor()));

		// Close Button
		Button close = new Button(this);
		// Width 0 with weight 1 gives each button an equal share of the width left after the 8 dp
		// spacer.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);

		close.setLayoutParams(buttonParams);
		close.setTextColor(Color.parseColor(setting.getButtonGradientDrawable().getTextColor()));
		close.setTextSize(TypedValue.COMPLEX_UNIT_SP, setting.getButtonGradientDrawable().getTextSize());
		close.setHeight(convertDpToPixel(40));
		close.setBackgroundDrawable(mButtonGradientDrawable);
		close.setPadding(convertDpToPixel(2), convertDpToPixel(2), convertDpToPixel(2), convertDpToPixel(2));
		close.setText(setting.getChoicesNo());

		// Border Button
		LinearLayout.LayoutParams buttonBorderParams = new LinearLayout.LayoutParams(convertDpToPixel(8), convertDpToPixel(1));
		// An alpha animation from 0 to 0 that keeps its end state hides the spacer visually while
		// it still takes up its 8 dp in the layout.
		AlphaAnimation anim = new AlphaAnimation(0, 0);
		anim.setDuration(0);
		anim.setFillAfter(true);
		View buttonBorder = new View(this);
		buttonBorder.setLayoutParams(buttonBorderParams);
		buttonBorder.startAnimation(anim);

		// Open Button
		Button open = new Button(this);
		// A new params object is built so the two buttons do not share one LayoutParams instance.
		buttonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		open.setLayoutParams(buttonParams);
		open.setTextColor(Color.parseColor(setting.getButtonGradientDrawable().getTextColor()));
		open.setTextSize(TypedValue.COMPLEX_UNIT_SP, setting.getButtonGradientDrawable().getTextSize());
		open.setHeight(convertDpToPixel(40));
		// Same drawable instance as the close button's background.
		open.setBackgroundDrawable(mButtonGradientDrawable);
		open.setPadding(convertDpToPixel(2), convertDpToPixel(2), convertDpToPixel(2), convertDpToPixel(2));
		open.setText(setting.getChoicesYes());

		// add Buttons to Buttons parent View
		LinearLayout buttons = new LinearLayout(this);
		buttons.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setPadding(convertDpToPixel(6), convertDpToPixel(6), convertDpToPixel(6), convertDpToPixel(6));
		// Order sets close on the left, then the spacer, then open on the right.
		buttons.addView(close);
		buttons.addView(buttonBorder);
		buttons.addView(open);

		// Dialog body stroke
		mBodyGradientDrawable.setStroke(setting.getBodyGradientDrawable().getStrokeWidth(), Color.parseColor(setting.getBodyGradientDrawable().getStrokeColor()));

		// create Dialog
		FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(convertDpToPixel(300), LayoutParams.WRAP_CONTENT);
		// Fixed 300 dp width centred in the overlay; the small negative margins let the panel
		// extend 2 px past its box.
		dialogParams.setMargins(-2, -2, -2, -2);
		dialogParams.gravity = Gravity.CENTER;
		LinearLayout parentDialog = new LinearLayout(this);
		parentDialog.setOrientation(LinearLayout.VERTICAL);
		parentDialog.setBackgroundDrawable(mBodyGradientDrawable);
		parentDialog.setLayoutParams(dialogParams);
		parentDialog.addView(titleLayout);
		parentDialog.addView(messageLayout);
		parentDialog.addView(buttons);

		mFrameLayout.addView(parentDialog);

		// ------------- create buttons customize and Click --------------
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes this activity; the notification is left in place, and the wake lock
				// is released through onDestroy.
				finish();
			}
		});

		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish only schedules the teardown, so the rest of this handler still runs and
				// can start the next activity.
				finish();
				// Reporting runs on a new thread, and any exception, including a parse failure of
				// the push id, is only logged.
				if (mPushID != null && mOpenFlg) {
					new Thread(new Runnable() {
						public void run() {
							try {
								TalroraPush.sendOpened(Integer.parseInt(mPushID));
							} catch (Exception ex) {
								Log.e(LOG_TAG, ex.getMessage());
							}
						}
					}).start();
				}
				// Read when the button is clicked, not when the dialog is built.
				String urlString = (String) getIntent().getExtras().get("url");

				// A null or empty URL falls through to the explicit launch even when implicit
				// intents are enabled.
				if (mImplicitIntentFlg && urlString != null && urlString.length() != 0) {
					Uri uri = Uri.parse(urlString);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					// Explicit launch of the class named in the extras; a URL, if present, is
					// passed on as "PUSH_URL".
					String startActivityName =  getIntent().getExtras().getString("STARTACTIVITY");
					Intent launch = new Intent();	
					launch.setClassName(getApplicationContext(), startActivityName);
					// Starting an activity from the application context rather than an activity
					// requires FLAG_ACTIVITY_NEW_TASK.
					launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (urlString != null && urlString.length() != 0) {
						launch.putExtra("PUSH_URL", urlString);
					}
					getApplicationContext().startActivity(launch);
		        	// Clears every notification this app has posted, but only on this branch; the
		        	// ACTION_VIEW branch leaves them.
		        	NotificationManager nm = (NotificationManager)v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		        	nm.cancelAll();
				}
			}
		});

	}

	// Builds the effective style for a customised dialog. The dialog type is normalised to one of
	// the four known types, with any other value becoming DIALOG_SIMPLE. setDefaultDialog then
	// supplies baseline drawables and values for that type, and each value the caller supplies
	// replaces the matching default. Drawable changes go to the fields; stroke, text and labels go
	// to the returned configuration.
	private TalroraPushConfiguration checkCustomize(TalroraPushConfiguration conf){
		TalroraPushConfiguration cvConf = new TalroraPushConfiguration();
		
		if (conf == null) {
			cvConf.setDialogType(TalroraPushConfiguration.DIALOG_SIMPLE);
		} else {
			if(conf.getDialogType() == TalroraPushConfiguration.DIALOG_SIMPLE) {
				cvConf.setDialogType(TalroraPushConfiguration.DIALOG_SIMPLE);
			} else if(TalroraPushConfiguration.DIALOG_POP == conf.getDialogType()) {
				cvConf.setDialogType(TalroraPushConfiguration.DIALOG_POP);
			} else if(TalroraPushConfiguration.DIALOG_FLAT == conf.getDialogType()) {
				cvConf.setDialogType(TalroraPushConfiguration.DIALOG_FLAT);
			} else if(TalroraPushConfiguration.DIALOG_COOL == conf.getDialogType()) {
				cvConf.setDialogType(TalroraPushConfiguration.DIALOG_COOL);
			} else {
				cvConf.setDialogType(TalroraPushConfiguration.DIALOG_SIMPLE);
			}
		}
		// This call reassigns all three drawable fields, so the overrides below must come after
		// it.
		cvConf = setDefaultDialog(cvConf);

		int orientation;
		int colors[];
		if (conf != null) {
			if (conf.getBodyGradientDrawable() != null) {
				// A gradient replaces the default drawable only when both orientation and colours
				// are given. The new drawable does not keep the default fill or corner radius,
				// which only come back if the caller sets them below.
				if (conf.getBodyGradientDrawable().getOrientation() != null && conf.getBodyGradientDrawable().getColors() != null) {
					// The orientation is matched by its position. For example, ordinal 0 selects
					// GradientDrawable.Orientation.TOP_BOTTOM, the platform enum's first constant.
					// An ordinal matching no constant leaves the default drawable in place.
					orientation = conf.getBodyGradientDrawable().getOrientation().ordinal();
					colors = new int[conf.getBodyGradientDrawable().getColors().length];
					for (int i = 0; i < conf.getBodyGradientDrawable().getColors().length; i++) {
						// Color.parseColor throws IllegalArgumentException for an unrecognised
						// colour string, which would stop the dialog from being built.
						colors[i] = Color.parseColor(conf.getBodyGradientDrawable().getColors()[i]);
					}

					if (orientation == GradientDrawable.Orientation.BL_TR.ordinal()) {
						mBodyGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
					} else if (orientation == GradientDrawable.Orientation.BOTTOM_TOP.ordinal()) {
						mBodyGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
					} else if (orientation == GradientDrawable.Orientation.BR_TL.ordinal()) {
						mBodyGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BR_TL, colors);
					} else if (orientation == GradientDrawable.Orientation.LEFT_RIGHT.ordinal()) {
						mBodyGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
					} else if (orientation == GradientDrawable.Orientation.RIGHT_LEFT.ordinal()) {
						mBodyGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
					} else if (orientation == GradientDrawable.Orientation.TL_BR.ordinal()) {
						mBodyGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
					} else if (orientation == GradientDrawable.Orientation.TOP_BOTTOM.ordinal()) {
						mBodyGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
					} else if (orientation == GradientDrawable.Orientation.TR_BL.ordinal()) {
						mBodyGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
					}
				}

				// setColor gives a solid fill, so a colour set here takes over from any gradient
				// just created.
				if (conf.getBodyGradientDrawable().getColor() != null) {
					mBodyGradientDrawable.setColor((Color.parseColor(conf.getBodyGradientDrawable().getColor())));
				}

				// A radius of 0 is treated as "not set" and keeps the current radius.
				if (conf.getBodyGradientDrawable().getCornerRadius() != 0) {
					mBodyGradientDrawable.setCornerRadius(conf.getBodyGradientDrawable().getCornerRadius());
				}
			}

			// Stored in cvConf and applied to the drawable later in createDialog.
			if (conf.getBodyGradientDrawable().getStrokeColor() != null) {
				cvConf.getBodyGradientDrawable().setStroke(conf.getBodyGradientDrawable().getStrokeWidth(), conf.getBodyGradientDrawable().getStrokeColor());
			}

			// Only the colour is checked; the size is copied as is alongside it.
			if (conf.getBodyGradientDrawable().getTextColor() != null) {
				cvConf.getBodyGradientDrawable().setText(conf.getBodyGradientDrawable().getTextSize(), conf.getBodyGradientDrawable().getTextColor());
			}

			// Title
			if (conf.getTitleGradientDrawable() != null) {
				// Same override rules as for the body: gradient only with both orientation and
				// colours, then solid colour, then radius.
				if (conf.getTitleGradientDrawable().getOrientation() != null && conf.getTitleGradientDrawable().getColors() != null) {
					orientation = conf.getTitleGradientDrawable().getOrientation().ordinal();
					colors = new int[conf.getTitleGradientDrawable().getColors().length];
					for (int i = 0; i < conf.getTitleGradientDrawable().getColors().length; i++) {
						colors[i] = Color.parseColor(conf.getTitleGradientDrawable().getColors()[i]);
					}

					if (orientation == GradientDrawable.Orientation.BL_TR.ordinal()) {
						mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
					} else if (orientation == GradientDrawable.Orientation.BOTTOM_TOP.ordinal()) {
						mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
					} else if (orientation == GradientDrawable.Orientation.BR_TL.ordinal()) {
						mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BR_TL, colors);
					} else if (orientation == GradientDrawable.Orientation.LEFT_RIGHT.ordinal()) {
						mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
					} else if (orientation == GradientDrawable.Orientation.RIGHT_LEFT.ordinal()) {
						mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
					} else if (orientation == GradientDrawable.Orientation.TL_BR.ordinal()) {
						mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
					} else if (orientation == GradientDrawable.Orientation.TOP_BOTTOM.ordinal()) {
						mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
					} else if (orientation == GradientDrawable.Orientation.TR_BL.ordinal()) {
						mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
					}
				}

				if (conf.getTitleGradientDrawable().getColor() != null) {
					mTitleGradientDrawable.setColor((Color.parseColor(conf.getTitleGradientDrawable().getColor())));
				}

				if (conf.getTitleGradientDrawable().getCornerRadius() != 0) {
					mTitleGradientDrawable.setCornerRadius(conf.getTitleGradientDrawable().getCornerRadius());
				}
			}

			// Like the body stroke, this is only recorded here and applied in createDialog.
			if (conf.getTitleGradientDrawable().getStrokeColor() != null) {
				cvConf.getTitleGradientDrawable().setStroke(conf.getTitleGradientDrawable().getStrokeWidth(), conf.getTitleGradientDrawable().getStrokeColor());
			}

			if (conf.getTitleGradientDrawable().getTextColor() != null) {
				cvConf.getTitleGradientDrawable().setText(conf.getTitleGradientDrawable().getTextSize(),
						conf.getTitleGradientDrawable().getTextColor());
			}

			// Same override rules as for the body and title, applied to the drawable shared by
			// both buttons.
			if (conf.getButtonGradientDrawable() != null) {
				if (conf.getButtonGradientDrawable().getOrientation() != null && conf.getButtonGradientDrawable().getColors() != null) {
					orientation = conf.getButtonGradientDrawable().getOrientation().ordinal();
					colors = new int[conf.getButtonGradientDrawable().getColors().length];
					for (int i = 0; i < conf.getButtonGradientDrawable().getColors().length; i++) {
						colors[i] = Color.parseColor(conf.getButtonGradientDrawable().getColors()[i]);
					}

					if (orientation == GradientDrawable.Orientation.BL_TR.ordinal()) {
						mButtonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
					} else if (orientation == GradientDrawable.Orientation.BOTTOM_TOP.ordinal()) {
						mButtonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
					} else if (orientation == GradientDrawable.Orientation.BR_TL.ordinal()) {
						mButtonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BR_TL, colors);
					} else if (orientation == GradientDrawable.Orientation.LEFT_RIGHT.ordinal()) {
						mButtonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
					} else if (orientation == GradientDrawable.Orientation.RIGHT_LEFT.ordinal()) {
						mButtonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
					} else if (orientation == GradientDrawable.Orientation.TL_BR.ordinal()) {
						mButtonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
					} else if (orientation == GradientDrawable.Orientation.TOP_BOTTOM.ordinal()) {
						mButtonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
					} else if (orientation == GradientDrawable.Orientation.TR_BL.ordinal()) {
						mButtonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
					}
				}

				if (conf.getButtonGradientDrawable().getColor() != null) {
					mButtonGradientDrawable.setColor((Color.parseColor(conf.getButtonGradientDrawable().getColor())));
				}

				if (conf.getButtonGradientDrawable().getCornerRadius() != 0) {
					mButtonGradientDrawable.setCornerRadius(conf.getButtonGradientDrawable().getCornerRadius());
				}
			}

			if (conf.getButtonGradientDrawable().getStrokeColor() != null) {
				cvConf.getButtonGradientDrawable().setStroke(conf.getButtonGradientDrawable().getStrokeWidth(),
						conf.getButtonGradientDrawable().getStrokeColor());
			}

			if (conf.getButtonGradientDrawable().getTextColor() != null) {
				cvConf.getButtonGradientDrawable().setText(conf.getButtonGradientDrawable().getTextSize(), conf.getButtonGradientDrawable().getTextColor());
			}

			// Null labels keep the defaults written by setDefaultDialog.
			if (conf.getChoicesYes() != null) {
				cvConf.setChoicesYes(conf.getChoicesYes());
			}

			if (conf.getChoicesNo() != null) {
				cvConf.setChoicesNo(conf.getChoicesNo());
			}

			// With a null conf, only the type normalisation and defaults above apply.
			return cvConf;
		} else {
			return cvConf;
		}
	}

	// Only the dialog type is copied from the argument; other caller values are ignored. Each
	// branch assigns fresh body, title and button drawables with fill and radius, and stores the
	// matching stroke, text size, text colour and labels in the returned configuration. Stroke
	// widths here are passed unconverted to setStroke, so they are pixels.
	private TalroraPushConfiguration setDefaultDialog(TalroraPushConfiguration conf) {
		TalroraPushConfiguration cvConf = new TalroraPushConfiguration();
		cvConf.setDialogType(conf.getDialogType());

		// Each type compares against a constant; a type matching none takes the final else branch,
		// which repeats the DIALOG_SIMPLE values.
		if (cvConf.getDialogType() == TalroraPushConfiguration.DIALOG_SIMPLE) {
			mBodyGradientDrawable = new GradientDrawable();
			mBodyGradientDrawable.setColor(Color.parseColor("#efefef"));
			mBodyGradientDrawable.setCornerRadius(2f);
			cvConf.getBodyGradientDrawable().setStroke(2, "#FFFFFF");
			cvConf.getBodyGradientDrawable().setText(15f, "#3e3a39");

			mTitleGradientDrawable = new GradientDrawable();
			mTitleGradientDrawable.setCornerRadius(2f);
			mTitleGradientDrawable.setColor(Color.parseColor("#3e3a39"));
			cvConf.getTitleGradientDrawable().setStroke(2, "#3e3a39");
			cvConf.getTitleGradientDrawable().setText(17f, "#ffffff");

			// Two-colour gradient drawn bottom to top from the first colour to the second.
			mButtonGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { Color.parseColor("#ffffff"), Color.parseColor("#f5f5f5") });
			mButtonGradientDrawable.setCornerRadius(2.0f);
			cvConf.getButtonGradientDrawable().setStroke(2, "#3e3a39");
			cvConf.getButtonGradientDrawable().setText(14f, "#231815");

			cvConf.setChoicesNo(choices_no);
			cvConf.setChoicesYes(choices_yes);

		} else if (TalroraPushConfiguration.DIALOG_POP == cvConf.getDialogType()) {
			mBodyGradientDrawable = new GradientDrawable();
			mBodyGradientDrawable.setColor(Color.parseColor("#FFFFFF"));
			mBodyGradientDrawable.setCornerRadius(12.0f);
			cvConf.getBodyGradientDrawable().setStroke(2, "#FFFFFF");
			cvConf.getBodyGradientDrawable().setText(15f, "#3e3a39");

			mTitleGradientDrawable = new GradientDrawable();
			mTitleGradientDrawable.setCornerRadius(12.0f);
			mTitleGradientDrawable.setColor(Color.parseColor("#ec6866"));
			cvConf.getTitleGradientDrawable().setStroke(2, "#ec6866");
			cvConf.getTitleGradientDrawable().setText(17f, "#ffffff");

			mButtonGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { Color.parseColor("#ffffff"), Color.parseColor("#f5f5f5") });

			mButtonGradientDrawable.setColor(Color.parseColor("#e2d6c7"));
			mButtonGradientDrawable.setCornerRadius(12.0f);
			cvConf.getButtonGradientDrawable().setStroke(2, "#e2d6c7");
			cvConf.getButtonGradientDrawable().setText(14f, "#3e3a39");

			cvConf.setChoicesNo(choices_no);
			cvConf.setChoicesYes(choices_yes);

		} else if (TalroraPushConfiguration.DIALOG_FLAT == cvConf.getDialogType()) {
			// Only the FLAT body uses a gradient; the other types give the body a solid fill.
			mBodyGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { Color.parseColor("#dcdddd"), Color.parseColor("#f7f8f8") });
			mBodyGradientDrawable.setCornerRadius(4f);
			cvConf.getBodyGradientDrawable().setStroke(1, "#9fa0a0");
			cvConf.getBodyGradientDrawable().setText(15f, "#3e3a39");

			// The FLAT title gets no fill colour, only a radius and the stroke applied later.
			mTitleGradientDrawable = new GradientDrawable();
			mTitleGradientDrawable.setCornerRadius(4f);
			cvConf.getTitleGradientDrawable().setStroke(2, "#dcdddd");
			cvConf.getTitleGradientDrawable().setText(17f, "#3e3a39");

			mButtonGradientDrawable = new GradientDrawable();
			mButtonGradientDrawable.setCornerRadius(1f);
			mButtonGradientDrawable.setStroke(convertDpToPixel(1), Color.parseColor("#9fa0a0"));
			mButtonGradientDrawable.setColor(Color.parseColor("#dcdddd"));
			cvConf.getButtonGradientDrawable().setStroke(2, "#9fa0a0");
			cvConf.getButtonGradientDrawable().setText(14f, "#3e3a39");

			cvConf.setChoicesNo(choices_no);
			cvConf.setChoicesYes(choices_yes);

		} else if (TalroraPushConfiguration.DIALOG_COOL == cvConf.getDialogType()) {
			mBodyGradientDrawable = new GradientDrawable();
			mBodyGradientDrawable.setColor(Color.parseColor("#ffffff"));
			mBodyGradientDrawable.setCornerRadius(2f);
			cvConf.getBodyGradientDrawable().setStroke(2, "#ffffff");
			cvConf.getBodyGradientDrawable().setText(15f, "#3e3a39");

			mTitleGradientDrawable = new GradientDrawable();
			mTitleGradientDrawable.setCornerRadius(2f);
			mTitleGradientDrawable.setColor(Color.parseColor("#444d6d"));
			cvConf.getTitleGradientDrawable().setStroke(2, "#444d6d");
			cvConf.getTitleGradientDrawable().setText(17f, "#ffffff");

			mButtonGradientDrawable = new GradientDrawable();
			mButtonGradientDrawable.setCornerRadius(2f);
			mButtonGradientDrawable.setColor(Color.parseColor("#7095c1"));
			cvConf.getButtonGradientDrawable().setStroke(2, "#7095c1");
			cvConf.getButtonGradientDrawable().setText(14f, "#ffffff");

			cvConf.setChoicesNo(choices_no);
			cvConf.setChoicesYes(choices_yes);

		} else {
			// Fallback with the same values as DIALOG_SIMPLE.
			mBodyGradientDrawable = new GradientDrawable();
			mBodyGradientDrawable.setColor(Color.parseColor("#efefef"));
			mBodyGradientDrawable.setCornerRadius(2f);
			cvConf.getBodyGradientDrawable().setStroke(2, "#FFFFFF");
			cvConf.getBodyGradientDrawable().setText(15f, "#3e3a39");

			mTitleGradientDrawable = new GradientDrawable();
			mTitleGradientDrawable.setCornerRadius(2f);
			mTitleGradientDrawable.setColor(Color.parseColor("#3e3a39"));
			cvConf.getTitleGradientDrawable().setStroke(2, "#3e3a39");
			cvConf.getTitleGradientDrawable().setText(17f, "#ffffff");

			mButtonGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { Color.parseColor("#ffffff"), Color.parseColor("#f5f5f5") });
			mButtonGradientDrawable.setCornerRadius(2.0f);
			cvConf.getButtonGradientDrawable().setStroke(2, "#3e3a39");
			cvConf.getButtonGradientDrawable().setText(14f, "#231815");

			cvConf.setChoicesNo(choices_no);
			cvConf.setChoicesYes(choices_yes);
		}
		return cvConf;
	}

	// The height depends on the length of the "message" extra. Under 40 characters gives 50 dp, 40
	// to 79 gives 90 dp, and otherwise 130 dp. When the extra is absent, the view's layout params
	// are left as they are.
	private TextView setMessageSize(TextView msg) {
		String msgString = (String) getIntent().getExtras().get("message");
		if (msgString != null) {
			int msgSize = msgString.length();
			if (msgSize < 40) {
				// Weight 1 is set, but the width stays a fixed 300 dp inside the horizontal
				// message row.
				msg.setLayoutParams(new LinearLayout.LayoutParams(convertDpToPixel(300), convertDpToPixel(50), 1));
			} else if (msgSize > 39 && msgSize < 80) {
				msg.setLayoutParams(new LinearLayout.LayoutParams(convertDpToPixel(300), convertDpToPixel(90), 1));
			} else {
				msg.setLayoutParams(new LinearLayout.LayoutParams(convertDpToPixel(300), convertDpToPixel(130), 1));
			}
		}
		return msg;
	}

	// Looks up this app's own launcher icon by scanning the installed application list for the
	// matching package name. It returns null if the package is not listed. A lookup failure stops
	// the scan and returns whatever was found so far.
	private Drawable getIcon() {
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
		Drawable icon = null;
		for (ApplicationInfo ai : appList) {
			try {
				// Only the entry for this package changes icon; the loop keeps going through the
				// remaining entries.
				if (getApplicationContext().getPackageName().equals(ai.packageName)) {
					icon = pm.getApplicationIcon(ai.packageName);
				}
			} catch (NameNotFoundException e) {
				break;
			}
		}
		return icon;
	}

	// Rounds dp times density to the nearest pixel. For example, 6 dp at density 2.0 gives 12.5,
	// which truncates to 12, and 45 dp at 1.5 gives 68. A negative input such as -3 at 2.0 gives
	// -5.5, which the cast truncates toward zero to -5.
	private int convertDpToPixel(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
