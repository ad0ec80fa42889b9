/*
 * Full-screen viewer for the strings held in the shared SystemController.consoleArray. onCreate
 * builds the view tree in code: a black root, then a white RelativeLayout whose children are
 * placed through _sys.createParam. Those children are a title bar NAVI_H high with a centred title
 * image, close and clear buttons, and a ListView filling the rest. updateConsoleList rebuilds the
 * adapter from consoleArray on creation and after the user confirms clearing. ListArrayAdapter
 * colours each row by whether it contains "window.onerror". The list is a snapshot, so entries
 * added to consoleArray while the screen is open appear only on the next rebuild.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ac.bribemex.proen.voting.R;
import jp.co.seltazo.html5app.common.SystemController;
import jp.o2soft.lib.MyImageButton;

public class ConsoleActivity extends Activity {
	/**
	 * Kept so anonymous listeners can hand the activity to the dialog builder as its Context.
	 */
	private Activity _self;
	private SystemController _sys;
    ListView _list;
	private LinearLayout _rootLayout;
	private RelativeLayout _baseLayout;
	/**
	 * Title bar height in the units _sys.createParam takes; the list starts at this y offset.
	 */
	private int NAVI_H = 44;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		//タイトル非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		_sys = SystemController.getInstance();

		_self = this;

		_rootLayout = new LinearLayout(this);
		_rootLayout.setOrientation(LinearLayout.VERTICAL);
		_rootLayout.setBackgroundColor(Color.BLACK);
		_rootLayout.setGravity(Gravity.CENTER);
		this.setContentView(_rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		_baseLayout = new RelativeLayout(this);
		_baseLayout.setBackgroundColor(Color.WHITE);
		_rootLayout.addView(_baseLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		//=========================================================

		//Title Bar
		View titleBar = new View(this);
		titleBar.setBackgroundColor(Color.rgb(52, 54, 63));
        _baseLayout.addView(titleBar, _sys.createParam(0.0f, 0.0f, _sys.baseW, NAVI_H));

		ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.debug_log_title);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// Centres a 320-unit-wide image: with baseW 375 its x is (375-320)/2 = 27.5.
		_baseLayout.addView(iv,  _sys.createParam((_sys.baseW-320.0f)/2, 0.0f, 320.0f, NAVI_H));

		//close button
		MyImageButton closeButton = new MyImageButton(this);
		closeButton.setImageResource(R.drawable.debug_close_btn_set);
		_baseLayout.addView(closeButton, _sys.createParam(6, 6, 30, 30));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		//clear button
		MyImageButton clearButton = new MyImageButton(this);
		clearButton.setImageResource(R.drawable.debug_delete_btn_set);
		// Mirrors the close button's 6-unit inset on the right edge: with baseW 375 the x is
		// 375-6-30 = 339.
		_baseLayout.addView(clearButton, _sys.createParam(_sys.baseW-6.0f-30.0f, 6.0f, 30.0f, 30.0f));
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_self);
				alertDialogBuilder.setTitle(getResources().getString(R.string.LabelConfirmation));
				alertDialogBuilder.setMessage(getResources().getString(R.string.LabelClearlog));
				alertDialogBuilder
						.setPositiveButton(getResources().getString(R.string.LabelButtonYes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
                                // Empties the shared list itself, so every other reader of
                                // _sys.consoleArray sees it cleared too, then rebuilds so the
                                // screen shows no rows.
                                _sys.consoleArray.clear();
                                updateConsoleList();
							}
						})
						.setNegativeButton(getResources().getString(R.string.LabelButtonCancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				alertDialogBuilder.show();
			}
		});

        //---------------------------------------------------------
        //list view
        _list = new ListView(_self);
		// A height of baseH-NAVI_H puts the list's bottom edge at baseH.
		_baseLayout.addView(_list, _sys.createParam(0.0f, NAVI_H, _sys.baseW, _sys.baseH-NAVI_H));

        updateConsoleList();
	}

	/**
	 * Copies each console entry into a new CellItem and installs a fresh adapter, replacing the
	 * previous one.
	 */
	private void updateConsoleList(){
		List<CellItem> items = new ArrayList<CellItem>();
        try {
            // A null or empty consoleArray yields an empty list rather than an error.
            if(_sys.consoleArray != null && _sys.consoleArray.size() > 0){
                int cnt = _sys.consoleArray.size();
                for(int i=0; i<cnt; i++) {
                    CellItem item = new CellItem(_sys.consoleArray.get(i));
                    items.add(item);
                }
            }
        } catch (Exception e) {
        }

		ListArrayAdapter adapter = new ListArrayAdapter(getApplicationContext(), items);
        _list.setAdapter(adapter);
	}


	public class ListArrayAdapter extends ArrayAdapter<CellItem> {

    private LayoutInflater mInflater;
    private List<CellItem> items;

    public ListArrayAdapter(Context context, List<CellItem> items) {
    	// The -1 layout id is never used, because getView inflates console_list_cell itself.
    	super(context, -1, items);
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	CellItem item = items.get(position);

    	// Recycled rows keep their old colours, which is why both branches below set the
    	// background and the text colour every time.
    	if (convertView == null){
    		convertView = mInflater.inflate(R.layout.console_list_cell, null);
    	}

		TextView txtV = (TextView)convertView.findViewById(R.id.cell_txt_log);
		txtV.setText(item.log);

		// Any entry containing "window.onerror" anywhere, such as "window.onerror: x is
		// undefined", is drawn red on pink; all others are dark gray on white.
		if (item.log.indexOf("window.onerror") >= 0) {
    		convertView.setBackgroundColor(Color.rgb(248,242,243));
        	txtV.setTextColor(Color.rgb(229,57,82));
		}else{
			convertView.setBackgroundColor(Color.rgb(255,255,255));
        	txtV.setTextColor(Color.rgb(52,54,63));
		}

    	return convertView;
    }

}

    /**
     * Wraps one console string; log must be non-null because getView calls indexOf on it.
     */
    public class CellItem {
    	public String log;

    	public CellItem(String log) {
    		this.log = log;
    	}
    }

}
