/*
 * Serializable bag of appearance settings for one part of a notification dialog: corner radii,
 * stroke, size, shape, alpha, gradient direction and colours, background colour and text style.
 * Setters only store values and getters return them; colours stay as strings, and nothing here
 * parses, checks or draws them.
 */
package com.talrora.push;

import java.io.Serializable;

/**
 * 通知ダイアログ表示のプロパティ情報
 * アプリ設定で取得する
 */
public class TalroraGradientDrawable implements Serializable
{
	/**
	 * Fixed so that instances serialized earlier still deserialize after fields change, since Java
	 * serialization compares this value.
	 */
	private static final long serialVersionUID = -1353848001137087663L;
	private float[] radii;
	private float radius;
	private String strokeColor;
	private int strokeWidth = 0;
	private float strokeDashWidth;
	private float strokeDashGap;
	/**背景色*/
	private String argb;
	private int sizeWidth;
	private int sizeHeight;
	private int shape;
	private int alpha;
	private Orientation orientation;
	private String[] colors;
	/**文字色*/
	private String textColor;
	/**
	 * Text size defaults to 14.0 and stroke width to 0; every other field keeps Java's default of
	 * zero or null until it is set.
	 */
	private float textSize = 14.0f;
	
	public enum Orientation{BL_TR,BOTTOM_TOP,BR_TL,LEFT_RIGHT,RIGHT_LEFT,TL_BR,TOP_BOTTOM,TR_BL};
	
	public TalroraGradientDrawable() {
		super();
	}
	/**
	 * Only direction and colours are set here; everything else keeps its default.
	 */
	public TalroraGradientDrawable(Orientation orientation, String[] colors) {
		
		this.colors = colors;
		this.orientation = orientation;
	}
	/**
	 * Keeps the caller's array itself rather than a copy, so later edits to that array show
	 * through the getter.
	 */
	public void setCornerRadii(float[] radii) {
		this.radii = radii;
	}
	public void setCornerRadius(float radius) {
		this.radius = radius;
	}
	public void setStroke(int width, String color, float dashWidth, float dashGap) {
		this.strokeWidth = width;
		this.strokeColor = color;
		this.strokeDashWidth = dashWidth;
		this.strokeDashGap = dashGap;
	}
	public void setSize(int width, int height) {
		this.sizeWidth = width;
		this.sizeHeight = height;
	}
	public void setShape(int shape) {
		this.shape = shape;
	}
	public void setColors(String[] colors) {
		this.colors = colors;
	}
	public void setColor(String color) {
		this.argb = color;
	}
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	/**
	 * Leaves the dash width and gap from any earlier four-argument call unchanged.
	 */
	public void setStroke(int width, String color) {
		this.strokeColor = color;
		this.strokeWidth = width;
	}
	public void setText(float fontSize, String textColor) {
		this.textColor = textColor;
		this.textSize = fontSize;
	}
	
	public float[] getCornerRadii() {
		return this.radii;
	}
	public float getCornerRadius() {
		return this.radius;
	}
	public float getStrokeDashWidth() {
		return this.strokeDashWidth;
	}
	public float getStrokeDashGap() {
		return this.strokeDashGap;
	}
	public int getSizeWidth() {
		return this.sizeWidth;
	}
	public int getSizeHeight() {
		return this.sizeHeight;
	}
	public int getShape() {
		return this.shape;
	}
	public String[] getColors() {
		return this.colors;
	}
	public String getColor() {
		return this.argb;
	}
	public int getAlpha() {
		return this.alpha;
	}
	public String getStrokeColor() {
		return this.strokeColor;
	}
	public int getStrokeWidth() {
		return this.strokeWidth;
	}
	public String getTextColor() {
		return this.textColor;
	}
	public float getTextSize() {
		return this.textSize;
	}
	public Orientation getOrientation() {
		return this.orientation;
	}
	
}
