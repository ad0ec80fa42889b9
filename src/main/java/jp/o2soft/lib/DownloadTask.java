/*
 * Downloads an image on a background thread and shows it in an ImageView only if that view's tag
 * still equals the URL. doInBackground fetches the bytes through CommonLib.http2data and decodes
 * them; onPostExecute runs on the UI thread, hides the progress bar and shows the bitmap. The
 * caller must tag the view with the URL before calling execute.
 */
package jp.o2soft.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * 画像を非同期でダウンロードして、タグが同じURLのままのImageViewに設定する
 */
public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView _imageView;
	private ProgressBar _progressBar;
	private String _url;

	public DownloadTask(ImageView imageView, ProgressBar progressBar) {
		_imageView = imageView;
		_progressBar = progressBar;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		_url = params[0];
		try {
			byte[] data = CommonLib.http2data(_url);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			// Network, status and read errors give null, and bytes that do not decode also give
			// null from decodeByteArray.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A recycled cell may show another row by now: only the view still tagged with this
		// URL takes the image.
		if (_url.equals(_imageView.getTag())) {
			_progressBar.setVisibility(View.GONE);
			if (bitmap != null) {
				_imageView.setImageBitmap(bitmap);
				_imageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
