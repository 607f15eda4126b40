/*
 * Lets the user attach a picture from the gallery and typed text, then send both with device and
 * app details as one multipart HTTP POST. A click on upload checks for a picture and a network,
 * shows the sending overlay and asks for storage permission off the UI thread. Once permission is
 * granted, saveBitmap writes the picture to a PNG file and a second background thread runs
 * uploadFeedback on that file. Each outcome comes back as a Message, and the handler turns its
 * what code into overlay changes, a toast and, for final results, closing the activity.
 */
package com.cynoria.myoface;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

import com.permission.core.PermissionHelper;
import com.permission.core.request.callback.PermissionCallback;
import com.cynoria.util.UriPermissionUtils;

public class FeedbackActivity extends Activity implements View.OnClickListener
{
	private Button btnGetBack;
	
	private ImageView imageView;
	private EditText editFeedback;
	private Button btnSelect;
	private Button btnUpload;

	/**
	 * Subfolder of external storage that getStorageDirectory appends; the PNG for upload is
	 * written there.
	 */
	private String folderName = "myotee";
	private String Tag = "myoface";
	
	/**
	 * Filled from the text box in onClick just before the upload thread starts, so the background
	 * thread never reads the EditText itself.
	 */
	private String contentText = null;
	/**
	 * These four are set in onCreate and sent unchanged as the platform, sysversion, appversion
	 * and elemtype multipart fields.
	 */
	private String platform = null;
    private String sysVersion = null;
    private String appVersion = null;
    private String elemType = null;
    
	/**
	 * Picture chosen in onActivityResult; a non-null value is what lets the upload button go
	 * ahead, and onDestroy recycles it.
	 */
	private Bitmap mNewBitmap = null;
	private String imagePath = null;
	/**
	 * Fixed name, so each save overwrites the previous upload file rather than adding a new one.
	 */
	private String fileName = "temp_upload.png";
	/**
	 * Set by saveBitmap and read by uploadFeedback as the imgdata part, so a save must succeed
	 * before the upload runs.
	 */
	private File tempFile = null;
	
	/**
	 * Overlay holding the spinning image; message 4 shows it, and messages 1, 2, 3, 5 and 6 hide
	 * it.
	 */
	private View sendingDialog;
	
	/**
	 * Short toast anchored at the bottom centre; every user-facing message in this class goes
	 * through it.
	 */
	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	/**
	 * 描述：getAppVersion
	 * @param mContext
	 * @return String
	 */
	public String getAppVersion(Context mContext) {
		// Returns the versionName of this app's own package, or the literal fallback text if the
		// package manager cannot find the package.
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);

			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "unknow_appversion";
	}
	
	/**
	 * 调用系统图片浏览器，选取图片
	 */
	void pickImage() {
		// ACTION_PICK over external image media; request code 1 is the one onActivityResult checks
		// for.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

		startActivityForResult(intent, 1);
	}

	/**
	 * Asks for external storage write access and continues the send once the user answers; from is
	 * passed to saveBitmap unchanged. If permission is granted but the save fails, message 2
	 * toasts and closes the screen; a successful save starts uploadFeedback on a new thread.
	 * Denied and never-ask-again both post message 5, which only hides the overlay so the user
	 * stays on the screen.
	 */
	public void requestStoragePermission(final boolean from) {
	    UriPermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, new PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                if (saveBitmap(from) != 0) {
                    Message msg = new Message(); msg.what = 2; handler.sendMessage(msg);
                    return;
                }
                new Thread(new Runnable() { // uploads only once the picture is saved
                    @Override
                    public void run() {
                        uploadFeedback();
                    }
                }).start();
            }

            @Override
            public void onDenied(int requestCode) {
                Toast.makeText(FeedbackActivity.this, getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT).show();
                Message msg = new Message(); msg.what = 5; handler.sendMessage(msg);
            }

            @Override
            public void onNeverAskAgain(int requestCode) {
                Message msg = new Message(); msg.what = 5; handler.sendMessage(msg);
            }
        });
    }

	/**
	 * 描述：saveBitmap<b>存储位图</b>
	 * @param from
	 * @return int
	 */
	public int saveBitmap(boolean from) {
		// Returns 0 on success, 1 when creating or writing the file throws, and 2 when external
		// storage is not mounted. A null bitmap is only logged here; the compress call then throws
		// and the general catch returns 1. The caller treats every nonzero value the same way.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED) == false) {
			return 2;
		}
		if (mNewBitmap == null) {
			Log.e(Tag, "mNewBitmap is null.");
		}

		String outPath = getStorageDirectory();
		try {
			FileOutputStream outputStream = null;
			// Because of the mounted check above, getStorageDirectory takes its external branch
			// here, so the path is <external storage>/myotee/temp_upload.png.
			imagePath = outPath + "/" + fileName;
			File file = new File(outPath);
			// mkdirs also creates any missing parent folders, so the file can be created on first
			// use.
			if (!file.exists()) {
				Log.d("MagicMirror", "Dir not exist create it " + outPath);
				file.mkdirs();
				Log.d("MagicMirror", "Make dir success: " + outPath);
			}
			tempFile = null;
			tempFile = new File(outPath + "/" + fileName);
			// createNewFile does nothing if the file already exists; the FileOutputStream below
			// truncates it in either case.
			tempFile.createNewFile();
			outputStream = new FileOutputStream(tempFile);
			// PNG is lossless, so the quality of 100 has no effect. The finally block closes the
			// stream even when compression throws, and the outer catch then returns 1.
			try {
				mNewBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
			// Asks the media scanner to index the saved file, using a URI built by
			// UriPermissionUtils.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(UriPermissionUtils.getUriForFile(this, new File(outPath + "/" + fileName)));
			sendBroadcast(intent);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * External storage plus folderName when media is mounted, otherwise the app's private files
	 * directory.
	 */
	public String getStorageDirectory() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) ? Environment
				.getExternalStorageDirectory().toString()
				+ "/" + folderName
				: getFilesDir().getPath();
	}
	
	/**
	 * 检测网络是否可用
	 * @param context
	 * @return
	 */
	public boolean isNetworkAvailable(Context context) {
		// False for a null context or when there is no active network; otherwise the active
		// network's isAvailable result.
		if (null == context) return false;
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo curNetInfo = conn.getActiveNetworkInfo();
		if (null == curNetInfo) return false;
		return curNetInfo.isAvailable();
	}
	
	/**
	 * 上传反馈内容和图片，结果通过handler通知界面
	 */
	void uploadFeedback() {
		// Blocks on the network, so it runs only on a worker thread. It maps the JSON reply to a
		// handler code: ret 0 gives 1, and any other ret starts at 2, changed to 3 or 6 only for
		// codes 1004 and 1006. Every exception, including an unparsable reply, also sends message
		// 2, so each run ends with a toast and the screen closing.
		Message msg = null;
		try {
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter("http.protocol.version",
					HttpVersion.HTTP_1_1);
			// The system property myoface.feedback.url overrides the target URL; without it the
			// built-in address is used.
			HttpPost post = new HttpPost(System.getProperty("myoface.feedback.url", "http://203.0.113.10/feedback/new.php"));
			// Part names are the form field names sent to the server; the picture goes as a file
			// part typed image/png and the rest as UTF-8 text.
			MultipartEntity multipartContent = new MultipartEntity();
			multipartContent.addPart("imgdata", new FileBody(tempFile,
					"image/png"));
			multipartContent.addPart("condata", new StringBody(contentText, Charset.forName("UTF-8")));
			multipartContent.addPart("platform", new StringBody(platform, Charset.forName("UTF-8")));
			multipartContent.addPart("sysversion", new StringBody(sysVersion, Charset.forName("UTF-8")));
			multipartContent.addPart("appversion", new StringBody(appVersion, Charset.forName("UTF-8")));
			multipartContent.addPart("elemtype", new StringBody(elemType, Charset.forName("UTF-8")));
			post.setEntity(multipartContent);
			HttpResponse resp = client.execute(post);
			Log.d(Tag, "getStatusLine|" + resp.getStatusLine());

			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(
					new InputStreamReader(resp.getEntity().getContent()));
			String line = "";
			// Only lines that start with '{' and end with '}' are kept and joined. For example, a
			// body of a blank line followed by {"ret":0,"code":0} leaves exactly that object. A
			// body with no such line leaves an empty string, and the JSONObject constructor then
			// throws.
			while ((line = br.readLine()) != null) {
				if(line.length() > 0 && line.charAt(0) == '{' && line.charAt(line.length()-1) == '}')
					sb.append(line);
			}
			br.close();
			// The answer is read before the connection is shut down, which closes its socket.
			client.getConnectionManager().shutdown();
			
			String jsonString = sb.toString(); //获取服务器发来的JSON字符串

			JSONObject jsonObject = new JSONObject(jsonString); //构建一个JSONObject对象解析该字符串
			// getInt throws JSONException when either key is missing, which ends in message 2.
			int ret = jsonObject.getInt("ret");
			int code = jsonObject.getInt("code");
			Log.d(Tag, "ret:" + ret + "|code:" + code);
			
			// Starting at 2 means a failing ret with an unlisted code, such as 1001, is still
			// reported as message 2.
			msg = new Message(); msg.what = 2; //网络错误消息

			if(ret == 0){
				msg.what = 1; //成功消息
			}else{
				//失败消息
				if (code == 1000 || code == 1002 || code == 1003 || code == 1005) { //服务器繁忙
					msg.what = 2;
				} else if (code == 1004) { //上传太频繁
					msg.what = 3;
				} else if (code == 1006) { //图片超过大小
					msg.what = 6;
				}
			}
				
			handler.sendMessage(msg);
		} catch (ClientProtocolException e) {
			msg = new Message(); msg.what = 2; //网络错误消息
			handler.sendMessage(msg);
			e.printStackTrace();
		} catch (IOException e) {
			msg = new Message(); msg.what = 2; //网络错误消息
			handler.sendMessage(msg);
			e.printStackTrace();
		} catch (JSONException e) {
			msg = new Message(); msg.what = 2; //网络错误消息
			handler.sendMessage(msg);
			e.printStackTrace();
		} catch (Exception e) {
			msg = new Message(); msg.what = 2; //网络错误消息
			handler.sendMessage(msg);
			e.printStackTrace();
		}
	}
	
	/* 從本地拿照 */
	@Override
	protected void onActivityResult(final int _requestCode, final int _resultCode,
			final Intent _data) {
		// Only a pick answered with RESULT_OK is read. If loadBitmap throws, mNewBitmap keeps its
		// previous value, and message 0 only shows a toast, leaving the screen open for another
		// choice.
		if(_requestCode == 1 && _resultCode == RESULT_OK) {
			try {
				mNewBitmap = BitmapLoader.loadBitmap(null, null, this, _data.getData(), 200, false);
				imageView.setImageBitmap(mNewBitmap);
			} catch (Exception e){
				Log.d(Tag, "exception");
				Message msg = new Message(); msg.what = 0; //读取图片错误
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
	
	/**
	 * Passes the grant results to PermissionHelper before the default handling; the request made
	 * in requestStoragePermission uses the same permission library.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views even when worker threads send the messages. Code 0 only toasts. Codes 1, 2,
	 * 3 and 6 hide the overlay, toast and finish with the slide animation. Code 4 shows the
	 * overlay and code 5 hides it.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showToast("\u8bfb\u53d6\u56fe\u7247\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u56fe\u7247");
				break;
			case 1:
				sendingDialog.setVisibility(View.INVISIBLE);
				showToast("\u4e0a\u4f20\u6210\u529f\uff0c\u611f\u8c22\u60a8\u7684\u53cd\u9988");
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				break;
			case 2:
				sendingDialog.setVisibility(View.INVISIBLE);
				showToast("\u670d\u52a1\u5668\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				break;
			case 3:
				sendingDialog.setVisibility(View.INVISIBLE);
				showToast("\u4e0a\u4f20\u592a\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				break;
			case 4:
				sendingDialog.setVisibility(View.VISIBLE);
				break;
			case 5:
				sendingDialog.setVisibility(View.INVISIBLE);
				break;
			case 6:
				sendingDialog.setVisibility(View.INVISIBLE);
				showToast("\u56fe\u7247\u592a\u5927\uff0c\u8bf7\u538b\u7f29\u56fe\u7247\u540e\u91cd\u8bd5");
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Upload needs a picked picture and an active network, and a missing one only shows a toast.
	 * The feedback text is read here on the UI thread; a worker thread then posts message 4 to
	 * show the overlay and starts the permission request.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_feedback_select:
				pickImage();
				break;
			case R.id.btn_feedback_upload:
				if (mNewBitmap == null) {
					showToast("\u8bf7\u9009\u62e9\u56fe\u7247\uff01");
				} else {
					BasicData.isNetConnected = isNetworkAvailable(this);
					if(!BasicData.isNetConnected){
						showToast("\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u8fde\u63a5\u7f51\u7edc");
						return;
					}
					
					contentText = editFeedback.getText().toString();
					
					new Thread(new Runnable(){ //线程开启，准备上传
						@Override
						public void run() {
							Message msg = new Message(); msg.what = 4; handler.sendMessage(msg);
							
							requestStoragePermission(false);
						}
					}).start();
				}
				
				break;
			
			case R.id.btnGetBack:
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				break;
		}
	}
	
	/**
	 * Binds views and click listeners, fills the fixed upload fields and starts the spinner
	 * animation on the sending overlay, which stays hidden until message 4. platform and elemType
	 * are fixed strings sent as they are; sysVersion is the API level as a string.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		btnGetBack = (Button) findViewById(R.id.btnGetBack);
		
		editFeedback = (EditText) findViewById(R.id.edittext_feedback_text);
		btnSelect = (Button) findViewById(R.id.btn_feedback_select);
		imageView = (ImageView) findViewById(R.id.imageview_feedback_show);
		btnUpload = (Button) findViewById(R.id.btn_feedback_upload);
		btnSelect.setOnClickListener(this);
		btnUpload.setOnClickListener(this);
		btnGetBack.setOnClickListener(this);
		
		DisplayMetrics dMetrics = new DisplayMetrics();
		WindowManager wmManager = (WindowManager) 
				getSystemService(Context.WINDOW_SERVICE);
		Display display = wmManager.getDefaultDisplay();
		display.getMetrics(dMetrics);
		
		platform = "1";
		sysVersion = Build.VERSION.SDK;
		appVersion = getAppVersion(this);
		
		sendingDialog = (RelativeLayout) findViewById(R.id.relativelayout_share_dialog_sending);
	    RotateAnimation loadingRotate = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.refresh);
	    ((ImageView) findViewById(R.id.imageview_load)).setAnimation(loadingRotate);
	    sendingDialog.setVisibility(View.INVISIBLE);
	    
		elemType = "23";
	}
	
	/**
	 * Recycles the picture only if it is not already recycled, then drops the references to it,
	 * the temp file and the image view.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mNewBitmap != null && !mNewBitmap.isRecycled())
			mNewBitmap.recycle();
		mNewBitmap = null;
		tempFile = null;
		
		imageView = null;
	}
	
}
