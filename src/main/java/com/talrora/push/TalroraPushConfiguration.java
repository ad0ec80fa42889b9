/*
 * Serializable settings for push notifications: three app identifiers set together by initialize,
 * the dialog style and flags, the two button labels, and three appearance objects for the dialog
 * body, title and button. Values are only stored and returned, and none is validated.
 */
package com.talrora.push;

import java.io.Serializable;

public class TalroraPushConfiguration implements Serializable
{
	private static final long serialVersionUID = 6255752248513019027L;
	
	/**
	 * Dialog style codes; setDialogType takes any int, and nothing here checks it against them.
	 */
	public static final int DIALOG_SIMPLE = 0;
	public static final int DIALOG_POP = 1;
	public static final int DIALOG_FLAT = 2;
	public static final int DIALOG_COOL = 4;
	
	/**アプリID*/
	private String appliId;
	/**トークン*/
	private String appliToken;
	/**データストアID*/
	private String dataStoreId;
	/**確認ダイアログ種類[[TalroraPushConfiguration]内ダイアログタイプ定数参照]*/
	private int dialogType;
	/**カスタムフラグ*/
	private boolean customFlg = false;
	/**自動表示フラグ*/
	private boolean openFlg = false;
	/**[表示する]ボタン文字列*/
	private String choicesYes = "表示";
	/**[しない]ボタン文字列*/
	private String choicesNo = "閉じる";
	/**自動遷移フラグ*/
	private boolean implicitIntentFlg = true;
	/**ダイアログ背景プロパティ*/
	private TalroraGradientDrawable bodyGradientDrawable = new TalroraGradientDrawable();
	/**ダイアログタイトルプロパティ*/
	private TalroraGradientDrawable titleGradientDrawable = new TalroraGradientDrawable();
	/**ダイアログボタン背景プロパティ*/
	private TalroraGradientDrawable buttonGradientDrawable = new TalroraGradientDrawable();
	/**
	 * Sets all three identifiers at once; until it runs, their getters return null.
	 */
	public void initialize(String dataStoreId, String appliId, String appliToken)
	{
		this.dataStoreId = dataStoreId;
		this.appliId = appliId;
		this.appliToken = appliToken;
		
	}
	
	public void setDialogType(int dialogType)
	{
		this.dialogType = dialogType;
	}
	public void setCustomFlg(boolean flg)
	{
		this.customFlg = flg;
	}
	public void setOpenFlg(boolean flg)
	{
		this.openFlg = flg;
	}
	public void setChoicesYes(String yesText)
	{
		this.choicesYes = yesText;
	}
	public void setChoicesNo(String noText)
	{
		this.choicesNo = noText;
	}
	/**
	 * Replaces the body settings with the caller's object, which is shared rather than copied. The
	 * three appearance fields start as fresh defaults, so their getters return non-null unless
	 * null is passed in.
	 */
	public void setBodyGradientDrawable(TalroraGradientDrawable gd)
	{
		this.bodyGradientDrawable = gd;
	}
	public void setTitleGradientDrawable(TalroraGradientDrawable titleGradientDrawable)
	{
		this.titleGradientDrawable = titleGradientDrawable;
	}
	
	public void setButtonGradientDrawable(TalroraGradientDrawable buttonGradientDrawable)
	{
		this.buttonGradientDrawable = buttonGradientDrawable;
	}
	
	/**
	 * Writes implicitIntentFlg, which starts true, unlike the custom and open flags, which start
	 * false.
	 */
	public void setImplicitIntent(boolean flg)
	{
		this.implicitIntentFlg = flg;
	}
	
	/**
	 * Returns the stored code as given, which may match none of the constants.
	 */
	public int getDialogType()
	{
		return this.dialogType;
	}
	
	public boolean isCustomFlg()
	{
		return this.customFlg;
	}
	
	public boolean isOpenFlg()
	{
		return this.openFlg;
	}
	
	public String getChoicesYes()
	{
		return this.choicesYes;
	}
	
	public String getChoicesNo()
	{
		return this.choicesNo;
	}
	
	public TalroraGradientDrawable getBodyGradientDrawable()
	{
		return this.bodyGradientDrawable;
	}
	
	public TalroraGradientDrawable getTitleGradientDrawable()
	{
		return this.titleGradientDrawable;
	}
	
	public TalroraGradientDrawable getButtonGradientDrawable()
	{
		return this.buttonGradientDrawable;
	}
	
	/**
	 * Reads implicitIntentFlg; this getter and its setter drop the Flg suffix the field has.
	 */
	public boolean isImplicitIntent()
	{
		return this.implicitIntentFlg;
	}
	
	public String getDataStoreId()
	{
		return this.dataStoreId;
	}
	
	public String getAppliId()
	{
		return this.appliId;
	}
	
	public String getAppliToken()
	{
		return this.appliToken;
	}
	
}
