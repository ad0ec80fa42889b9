/*
 * Consumes every touch it receives, so the views it covers don't get them.
 */
package jp.o2soft.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * 下のビューへのタッチを遮るビュー
 */
public class MaskView extends View {

	public MaskView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
