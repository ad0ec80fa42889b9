/*
 * Builds the content view for one tab by inflating the custom tab layout into itself and putting
 * an image into its image view. The image is either a fixed resource or a pair of bitmaps switched
 * by selected and pressed state. The inflated view and its image are kept in fields, so setSize
 * and setTabImage can later change that same image.
 */
package jp.ac.bribemex.proen.voting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * カスタムタブのビュークラス
 *
 */
public class CustomTabContentView extends FrameLayout
{
	/**
	 * This defines the default 'none' indicator position
	 */
	public static final int NONE = 0;
	/**
	 * This defines the default 'center' indicator position
	 */
	public static final int CENTER = 1;
	/**
	 * This defines the default 'left' indicator position
	 */
	public static final int LEFT = 2;
	/**
	 * This defines the default 'right' indicator position
	 */
	public static final int RIGHT = 3;

	/**
	 * Both fields point into the layout inflated by a constructor, and setSize and setTabImage
	 * rely on them.
	 */
	View _tabView;
	ImageView _tabImg;

	Context _self;

	public CustomTabContentView(Context context, String tabName, int resImageId)
	{
		this(context, tabName, resImageId, CENTER);
	}

	public CustomTabContentView(Context context, String tabName, Bitmap bitmap_offStateDrawable, Bitmap bitmap_onStateDrawable, int indicatorPosition)
	{
		super(context);

		_self = context;

		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to this view and returns this view, so
		// the image is looked up among its children.
		View tabView = factory.inflate(R.layout.custom_tabwidget, this);

		ImageView img = (ImageView) tabView.findViewById(R.id.imageview);
		
		StateListDrawable stateDrawable = new StateListDrawable();
	
		// A StateListDrawable picks the first entry whose states match, so selected wins over
		// pressed. The off bitmap, listed last, needs both states absent, as the minus signs
		// require.
		stateDrawable.addState(new int[]{android.R.attr.state_selected} , new BitmapDrawable(context.getResources(), bitmap_onStateDrawable));
		stateDrawable.addState(new int[]{android.R.attr.state_pressed} , new BitmapDrawable(context.getResources(), bitmap_onStateDrawable));
		stateDrawable.addState(new int[]{(-android.R.attr.state_pressed), (-android.R.attr.state_selected)} , new BitmapDrawable(context.getResources(), bitmap_offStateDrawable));
		img.setImageDrawable(stateDrawable);

		// FIT_XY stretches the bitmap to the view's bounds without keeping its aspect ratio.
		img.setScaleType(ImageView.ScaleType.FIT_XY);

		//リスト外表示抑制
		this.setPadding(0, 0, 0, 0);
		
		_tabView = tabView;
		_tabImg = img;

	}
	public CustomTabContentView(Context context, String tabName, int resImageId, int indicatorPosition)
	{
		super(context);

		_self = context;

		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tabView = factory.inflate(R.layout.custom_tabwidget, this);

		ImageView img = (ImageView) tabView.findViewById(R.id.imageview);
		// A plain resource image has no state list, so it looks the same whether or not the tab is
		// selected.
		img.setImageResource(resImageId);
		
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		//リスト外表示抑制
		this.setPadding(0, 0, 0, 0);
		
		_tabView = tabView;
		_tabImg = img;
	}
	
	public void setSize(int width, int height)
	{
		LinearLayout customtablayout = (LinearLayout) _tabView.findViewById(R.id.customtablayout);
		// updateViewLayout needs the image to be a direct child of customtablayout. Width and
		// height go straight into LinearLayout parameters, so they may be pixel sizes or layout
		// constants.
		customtablayout.updateViewLayout(_tabImg, new LinearLayout.LayoutParams(width, height));
	}
	
	/**
	 * Sets the bitmaps on the tab's own image, the one that setSize changes.
	 */
	public void setTabImage (Context context, Bitmap bitmap_offStateDrawable, Bitmap bitmap_onStateDrawable)
	{
		// The context is used only to supply resources for the bitmap drawables.
		ImageView img = _tabImg;
		
		StateListDrawable stateDrawable = new StateListDrawable();
	
		stateDrawable.addState(new int[]{android.R.attr.state_selected} , new BitmapDrawable(context.getResources(), bitmap_onStateDrawable));
		stateDrawable.addState(new int[]{android.R.attr.state_pressed} , new BitmapDrawable(context.getResources(), bitmap_onStateDrawable));
		stateDrawable.addState(new int[]{(-android.R.attr.state_pressed), (-android.R.attr.state_selected)} , new BitmapDrawable(context.getResources(), bitmap_offStateDrawable));
		img.setImageDrawable(stateDrawable);
		
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		
		//リスト外表示抑制
		this.setPadding(0, 0, 0, 0);
	}
	
	
	
	

}
