/*
 * Image button with no background and no padding whose image is stretched to fill its bounds.
 */
package jp.o2soft.lib;

import android.content.Context;
import android.widget.ImageButton;

/**
 * ボタン枠のないイメージボタン
 */
public class MyImageButton extends ImageButton {

	public MyImageButton(Context context) {
		super(context);
		setBackgroundDrawable(null);
		setPadding(0, 0, 0, 0);
		setScaleType(ScaleType.FIT_XY);
	}
}
