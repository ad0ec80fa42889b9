/*
 * Selection list screen driven by state in SystemController: listTitle sets the title bar,
 * listType chooses which parts each row shows, and listData is a JSON array of row objects.
 * loadList turns listData into CellItems and installs ListArrayAdapter. Its getView shows or hides
 * the title, subtitle, value title and picture for each row. Pictures come either from an http(s)
 * URL through DownloadTask or from a file under the app's contents/web directory. Tapping an
 * enabled row finishes with RESULT_OK and the row's "value" string in the "value" extra, while the
 * close button and the back key finish without setting a result.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.ac.bribemex.proen.voting.R;
import jp.co.seltazo.html5app.common.SystemController;
import jp.o2soft.lib.DownloadTask;

import org.json.JSONObject;

public class MyListActivity extends ListActivity implements AdapterView.OnItemClickListener {
	private Activity _self;
	private SystemController _sys;
	private Handler _handler = new Handler();
	private LinearLayout _rootLayout;
	private RelativeLayout _baseLayout;
    ListView _list;
	private int NAVI_H = 44;
	
	/**
	 * Each listType combines up to three parts: picture (5 to 8), subtitle (2, 4, 6, 8) and value
	 * title (3, 4, 7, 8). Type 1, or any value outside 1 to 8, shows only a title.
	 */
	private final int LIST_TYPE_TITLE = 1;
    private final int LIST_TYPE_SUBTITLE = 2;
    private final int LIST_TYPE_VALUE = 3;
    private final int LIST_TYPE_SUBTITLE_VALUE = 4;
    private final int LIST_TYPE_PICTURE = 5;
    private final int LIST_TYPE_PICTURE_SUBTITLE = 6;
    private final int LIST_TYPE_PICTURE_VALUE = 7;
    private final int LIST_TYPE_PICTURE_SUBTITLE_VALUE = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//タイトル非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list);

		_sys = SystemController.getInstance();

		_self = this;

		//クローズボタン表示
		Button btn = (Button)findViewById(R.id.btn_left);
		btn.setText(getResources().getString(R.string.LabelClose));
		btn.setTextColor(Color.DKGRAY);
		btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });

		//タイトル表示
        TextView txt = (TextView)findViewById(R.id.txt_title_bar);
        txt.setText(_sys.listTitle);

        loadList();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }

    /**
     * バックキーの処理
     */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back finishes without calling setResult, so the caller receives RESULT_CANCELED.
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
                finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only enabled rows reach here, because ListView does not report clicks on rows that
		// isEnabled rejects.
		CellItem item = (CellItem)parent.getItemAtPosition(position);

        // A row without a "value" key, or with no cellData, returns the empty string.
        String value = "";
        try {
			value = item.cellData.getString("value");
        } catch (Exception ex) {
        }

		Intent intent = new Intent();
		intent.putExtra("value", value);
		setResult(RESULT_OK,intent);
		finish();
	}

	private void loadList(){
    	try {
    		// Without listData, ten blank placeholder rows with num 0 are shown. isEnabled returns
    		// false for them, and their null cellData makes each lookup in getView fall back to
    		// empty text.
    		if (_sys.listData == null) {
            	List<CellItem> items = new ArrayList<CellItem>();
            	for(int i=0; i<10; i++) {
            		CellItem item = new CellItem(null, "", "", 0, false);
            		items.add(item);
            	}
            	ListArrayAdapter adapter = new ListArrayAdapter(getApplicationContext(), items);
            	setListAdapter(adapter);

            	//キャッシュの設定
                getListView().setScrollingCacheEnabled(false);

            	// アイテムがクリックされた時のイベント取得設定
                getListView().setOnItemClickListener(this);
    		}else{
            	List<CellItem> items = new ArrayList<CellItem>();
            	// Each array element must be a JSONObject; otherwise getJSONObject throws before
            	// setListAdapter, and no adapter is set in this branch.
            	for(int i=0; i<_sys.listData.length(); i++) {
            		JSONObject cellData = _sys.listData.getJSONObject(i);
            		// A num of 1 marks each real row as selectable.
            		CellItem item = new CellItem(cellData, null, null, 1, false);
            		items.add(item);
            	}
            	ListArrayAdapter adapter = new ListArrayAdapter(getApplicationContext(), items);
            	setListAdapter(adapter);

            	//キャッシュの設定
                getListView().setScrollingCacheEnabled(false);

            	// アイテムがクリックされた時のイベント取得設定
                getListView().setOnItemClickListener(this);
	    	}
    	} catch (Exception ex) {
        	// Errors only go to the debug log; the screen stays open.
        	Log.d("[Error]", ex.toString());
    	}
	}

	public class ListArrayAdapter extends ArrayAdapter<CellItem> {
		/**
		 * Derived once from _sys.listType when the adapter is built, so a later change to listType
		 * only shows after loadList runs again.
		 */
		boolean isPic = false;
		boolean isSub = false;
		boolean isVal = false;

        private LayoutInflater mInflater;
        private List<CellItem> items;

        public ListArrayAdapter(Context context, List<CellItem> items) {
        	// The -1 layout id is never used, because getView inflates my_list_cell itself.
        	super(context, -1, items);
        	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	this.items = items;

        	// With listType 6, for example, isPic and isSub are set but isVal is not.
        	if(_sys.listType == LIST_TYPE_PICTURE
        			|| _sys.listType == LIST_TYPE_PICTURE_SUBTITLE
        			|| _sys.listType == LIST_TYPE_PICTURE_VALUE
        			|| _sys.listType == LIST_TYPE_PICTURE_SUBTITLE_VALUE){
        		isPic = true;
        	}

        	if(_sys.listType == LIST_TYPE_SUBTITLE
        			|| _sys.listType == LIST_TYPE_SUBTITLE_VALUE
        			|| _sys.listType == LIST_TYPE_PICTURE_SUBTITLE
        			|| _sys.listType == LIST_TYPE_PICTURE_SUBTITLE_VALUE){
        		isSub = true;
        	}

        	if(_sys.listType == LIST_TYPE_VALUE
        			|| _sys.listType == LIST_TYPE_SUBTITLE_VALUE
        			|| _sys.listType == LIST_TYPE_PICTURE_VALUE
        			|| _sys.listType == LIST_TYPE_PICTURE_SUBTITLE_VALUE){
        		isVal = true;
        	}
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	CellItem item = items.get(position);
        	// Rows are recycled, so every branch below sets each view's visibility, whether shown
        	// or hidden.
        	if (convertView == null){
        		convertView = mInflater.inflate(R.layout.my_list_cell, null);
        	}

    		// With a subtitle, the title goes into cell_title beside cell_subtitle; without one,
    		// only cell_title_1 is used. A missing key shows as empty text.
    		if(isSub){
        		TextView txtV1 = (TextView)convertView.findViewById(R.id.cell_title_1);
        		txtV1.setVisibility(View.GONE);
        		TextView txtV = (TextView)convertView.findViewById(R.id.cell_title);
        		txtV.setVisibility(View.VISIBLE);
				String title = "";
    			try {
    				title = item.cellData.getString("title");
    			} catch (Exception ex) {
    			}
		    	txtV.setText(title);
            	TextView subTxtV = (TextView)convertView.findViewById(R.id.cell_subtitle);
            	subTxtV.setVisibility(View.VISIBLE);
				String subtitle = "";
    			try {
    				subtitle= item.cellData.getString("subtitle");
    			} catch (Exception ex) {
    			}
		    	subTxtV.setText(subtitle);
    		}else{
        		TextView txtV1 = (TextView)convertView.findViewById(R.id.cell_title_1);
        		txtV1.setVisibility(View.VISIBLE);
				String title = "";
    			try {
    				title = item.cellData.getString("title");
    			} catch (Exception ex) {
    			}
		    	txtV1.setText(title);
        		TextView txtV = (TextView)convertView.findViewById(R.id.cell_title);
        		txtV.setVisibility(View.GONE);
            	TextView subTxtV = (TextView)convertView.findViewById(R.id.cell_subtitle);
            	subTxtV.setVisibility(View.GONE);
    		}

    		if(isVal){
            	TextView subTxtV = (TextView)convertView.findViewById(R.id.cell_valuetitle);
            	subTxtV.setVisibility(View.VISIBLE);
            	String valuetitle = "";
            	try {
            		valuetitle = item.cellData.getString("valuetitle");
            	} catch (Exception ex) {
            	}
            	subTxtV.setText(valuetitle);
    		}else{
            	TextView subTxtV = (TextView)convertView.findViewById(R.id.cell_valuetitle);
            	subTxtV.setVisibility(View.GONE);
    		}

    		if(isPic) {
            	ImageView img = (ImageView)convertView.findViewById(R.id.cell_image);
            	ProgressBar pB = (ProgressBar)convertView.findViewById(R.id.cell_wait_bar);

            	//cell-baseのサイズ調整
                LinearLayout cellBase = (LinearLayout)convertView.findViewById(R.id.cell_base);
                FrameLayout imageBase = (FrameLayout)convertView.findViewById(R.id.cell_image_base);
            	
            	// Sizes come from _sys.v2r applied to listImgW and listImgH and are halved when DH
            	// < DW, so 120 by 90 becomes 60 by 45.
            	int ivW = _sys.v2r(_sys.listImgW);
            	int ivH = _sys.v2r(_sys.listImgH);
            	
            	if (_sys.DH < _sys.DW) {
            		ivW = ivW/2;
            		ivH = ivH/2;
            	}
                LinearLayout.LayoutParams imgBaseLp = new LinearLayout.LayoutParams(ivW, ivH);
                // The frame and the image get the same size, so the image fills its frame.
                cellBase.updateViewLayout(imageBase, imgBaseLp);
                FrameLayout.LayoutParams imgVLp = new FrameLayout.LayoutParams(ivW, ivH);
                imageBase.updateViewLayout(img, imgVLp);
                
            	//ProgressBar表示
                pB.setVisibility(View.VISIBLE);
                // The image stays hidden behind the spinner until a picture is set; for http(s)
                // URLs that is left to DownloadTask.
                img.setVisibility(View.GONE);

                //画像をクリアカラーに
                img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.clear_color));
                img.setTag(null); // a download started for this cell's last row no longer sets its image

        		try {
        			// A missing "picture" key throws here and lands in the outer catch.
        			String imgUrl = item.cellData.getString("picture");

        	    	// Only absolute http or https URLs are downloaded. Anything else is a path
        	    	// relative to filesDir/contents/web, so "img/a.png" reads
        	    	// <filesDir>/contents/web/img/a.png.
        	    	if(imgUrl.startsWith("http://") || imgUrl.startsWith("https://")){
            	        //imgUrlをタグとして設定する
            	        img.setTag(imgUrl);

            	        //非同期で画像をダウンロード
                		DownloadTask dlTask = new DownloadTask(img, pB);
        	            dlTask.execute(imgUrl);
        	    	}else{
        	    		//ProgressBar消す
                        pB.setVisibility(View.GONE);

        	    		try{
           	    			//Bitmapを設定
           	    			File srcFile = new File(_self.getFilesDir().toString() + "/contents/web/" + imgUrl);
           	    			FileInputStream objStream = new FileInputStream(srcFile);
    	               		// decodeStream returns null for data it cannot decode, in which case
    	               		// the image is shown empty.
    	               		Bitmap bitmap = BitmapFactory.decodeStream(objStream);
    	               		objStream.close();
               				img.setImageBitmap(bitmap);
               				img.setVisibility(View.VISIBLE);
        	    		}catch(Exception ex){
        	    			// A missing file or a read error leaves the image hidden, with the
        	    			// spinner already removed.
        	    			_sys.log(ex.getMessage());
        	    		}
        	    	}
        		} catch (Exception ex) {
        			// No picture: as when it fails to load, the progress bar goes and the image stays hidden.
        			pB.setVisibility(View.GONE);
        			_sys.log(ex.getMessage());
                }

        		// The image frame is shown for every row in picture mode, even when no picture has
        		// loaded.
        		FrameLayout fL = (FrameLayout)convertView.findViewById(R.id.cell_image_base);
        		fL.setVisibility(View.VISIBLE);
    		}else{
        		FrameLayout fL = (FrameLayout)convertView.findViewById(R.id.cell_image_base);
        		fL.setVisibility(View.GONE);
    		}

        	return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
	    	CellItem item = getItem(position);
	    	// Separators and rows with num below 1, such as the placeholders, are drawn but cannot
	    	// be tapped.
	    	if(item.isSeparator || item.num < 1){
	    		return false;
	    	}else{
	    		return true;
	    	}
    	}
	}

    /**
     * One list row: getView and onItemClick read cellData, while num and isSeparator decide
     * isEnabled.
     */
    public class CellItem {
    	public JSONObject cellData;
    	public String code;
    	public String title;
    	public int num;
    	public boolean isSeparator;
    	public boolean isCellLine = true;

    	public CellItem(JSONObject cellData, String code, String title, int num, boolean isSeparator) {
    		this.cellData = cellData;

    		this.code = code;
    		this.title = title;
    		this.num = num;
    		this.isSeparator = isSeparator;
    	}
    }
}
