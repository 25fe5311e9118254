/*
 * Draws the text passed in the qr_code extra as a QR code image and shows a spinner while it is
 * made. The encoding runs in an AsyncTask so it stays off the main thread. The image is sized to
 * three quarters of the screen's shorter side.
 */
package vn.tordarix.vgame.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.utils.QRCodeEncoder;

public class QRCodeActivity extends BaseActivity{

	private static final String KEY_CONTENT_ID = "content_id";
	private static final String KEY_QR_CODE = "qr_code";

	private ImageView ivQrcode;
	private ProgressBar prbQrcode;
	private int contendId;
	private String qrCode;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_qrcode);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		contendId = intent.getIntExtra(KEY_CONTENT_ID, 0);
		// Uses an empty string when the qr_code key is absent from the extras.
		qrCode = intent.getExtras().getString(KEY_QR_CODE,"");
		
		InitUI();
		InitData();
		
	}

	private void InitData() {
		// Must run after InitUI, because the task's callbacks use ivQrcode and prbQrcode.
		new LoadQRCodeAsync().execute(qrCode);
		
	}

	private void InitUI() {
		ivQrcode = (ImageView) findViewById(R.id.ivQrcode);
		prbQrcode = (ProgressBar) findViewById(R.id.prbQrcode);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean status;
		// Home is handled here and returns true, so the base class does not see it.
		if (item.getItemId() == android.R.id.home) { 
			onBackPressed();
			status = true;
		}else{
			status = super.onOptionsItemSelected(item);
		}
		
		return status;
	}
	
	private class LoadQRCodeAsync extends AsyncTask<String, Void, Bitmap>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			prbQrcode.setVisibility(View.VISIBLE);
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			prbQrcode.setVisibility(View.GONE);
			if(bitmap != null){
				ivQrcode.setImageBitmap(bitmap);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			
			Bitmap bitmap = null;

			WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			Point point = new Point();
	        display.getSize(point);
	        int width = point.x;
	        int height = point.y;
			// Worked example: a 1080x1920 screen gives 1080, and 1080 * 3 / 4 = 810 pixels.
			// Multiplying before dividing avoids losing precision to integer division.
			int smallerDimension = width < height ? width : height;
			smallerDimension = smallerDimension * 3 / 4;

			String content = params[0];
			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(content, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension);
			try {
				bitmap = qrCodeEncoder.encodeAsBitmap();
			} catch (WriterException e) {
				e.printStackTrace();
			}

			return bitmap;
		}
		
	}
}
