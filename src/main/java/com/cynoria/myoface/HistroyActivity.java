/*
 * Shows the saved face records in a local HTML page inside a WebView and opens an editor for a
 * record the page picks. onCreate loads historyList.html. When the page finishes loading, handler
 * message 0 injects the sorted records by calling the page's initHistoryList function, then later
 * hides the loading overlay. The page can reach back through "historyList" (this activity) and
 * "myjsobj" (an object holding the handler). Message 1 carries a record id and opens
 * EditorActivity or EditorActivity2 according to the record's type. Returning from an editor with
 * REQBACK_CODE injects the records again so edits show up.
 */
package com.cynoria.myoface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class HistroyActivity extends Activity implements View.OnClickListener {

	private String logTag = "MYOFace";
	/**
	 * Filled in onCreate with sixteen lists, one per part and in fixed order. The second and
	 * fourth entries come from the same arrays as in secondaryIdLists.
	 */
	private List<List<Integer>> primaryIdLists = new ArrayList<List<Integer>>();
	private List<List<Integer>> secondaryIdLists = new ArrayList<List<Integer>>();

	private Button backButton;
	
	private BasicDataApplication app = null;

	private WebView webView;
	/**
	 * Set only after webView.onPause returns, so onResume resumes only a view that this activity
	 * actually paused.
	 */
	private boolean webViewPaused = false;
	private RelativeLayout loadingLayout;
	
	/**
	 * Copies the array element by element into a new list. A null array would throw at a.length.
	 */
	private List<Integer> integerToList(Integer[] a){
		List<Integer> l = new ArrayList<Integer>();
		for(int i=0;i<a.length;i++)
			l.add(a[i]);
		return l;
	}
	
	private void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Only the result code is checked; any request code with REQBACK_CODE refreshes the list.
		// The records are concatenated straight into a javascript: URL, so the string form of
		// getSortedRecords() must be a valid JavaScript argument, such as a JSON array.
		if (resultCode == BasicData.REQBACK_CODE) {
			String url="javascript:initHistoryList("+app.getRecordStore().getSortedRecords()+")";
			webView.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnGetBack) {
			// Sets the REQBACK_CODE result before finish so the caller can react. The transition
			// call after finish sets the exit animation.
			setResult(BasicData.REQBACK_CODE, new Intent());
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_history);

		backButton = (Button)findViewById(R.id.btnGetBack);
		loadingLayout = (RelativeLayout)findViewById(R.id.relativelayout_myoface_loading);

		backButton.setOnClickListener(this);
		
		// The application class must be BasicDataApplication, or this cast throws.
		app=(BasicDataApplication)this.getApplication();
		
		secondaryIdLists.clear();
		primaryIdLists.clear();
		
		primaryIdLists.add(integerToList(app.firstPartPrimaryIds));
		primaryIdLists.add(integerToList(app.secondPartIds));
		primaryIdLists.add(integerToList(app.thirdPartPrimaryIds));
		primaryIdLists.add(integerToList(app.fourthPartIds));
		primaryIdLists.add(integerToList(app.fifthPartPrimaryIds));
		primaryIdLists.add(integerToList(app.sixthPartPrimaryIds));
		primaryIdLists.add(integerToList(app.seventhPartPrimaryIds));
		primaryIdLists.add(integerToList(app.eighthPartPrimaryIds));
		primaryIdLists.add(integerToList(app.ninthPartPrimaryIds));
		primaryIdLists.add(integerToList(app.tenthPartPrimaryIds));
		primaryIdLists.add(integerToList(app.eleventhPartPrimaryIds));
		primaryIdLists.add(integerToList(app.twelfthPartPrimaryIds));
		primaryIdLists.add(integerToList(app.thirteenthPartPrimaryIds));
		primaryIdLists.add(integerToList(app.fourteenthPartPrimaryIds));
		primaryIdLists.add(integerToList(app.fifteenthPartPrimaryIds));
		primaryIdLists.add(integerToList(app.sixteenthPartPrimaryIds));
		
		
		secondaryIdLists.add(integerToList(app.firstPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.secondPartIds));
		secondaryIdLists.add(integerToList(app.thirdPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.fourthPartIds));
		secondaryIdLists.add(integerToList(app.fifthPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.sixthPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.seventhPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.eighthPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.ninthPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.tenthPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.eleventhPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.twelfthPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.thirteenthPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.fourteenthPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.fifteenthPartSecondaryIds));
		secondaryIdLists.add(integerToList(app.sixteenthPartSecondaryIds));

		try {
			webView = (WebView) findViewById(R.id.webview);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Posts message 0 to the handler instead of injecting here. Injection then
					// runs in handleMessage, after this callback returns.
					Message msg = handler.obtainMessage();
					msg.what = 0;
					handler.sendMessage(msg);
					super.onPageFinished(view, url);
				}
			});
			// Exposes this activity as "historyList" and a JavaScriptObject holding the handler as
			// "myjsobj".
			webView.addJavascriptInterface(this, "historyList");
			webView.addJavascriptInterface(new JavaScriptObject(this, handler), "myjsobj");
			webView.loadUrl("file:///android_asset/historyList.html");
			// reload after loadUrl can fire onPageFinished again, so message 0 may run more than
			// once; each run injects the records again and schedules another hide.
			webView.reload();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed setup is retried once, after BasicData.mLoadingTimeRetry.
			Message msg = handler.obtainMessage();
			msg.what = 3;
			// If setup throws, message 3 runs the same setup once after the delay.
			handler.sendMessageDelayed(msg, BasicData.mLoadingTimeRetry);
		} finally {
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (webView != null) {
				webView.onPause();
				webViewPaused = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (webViewPaused) {
				if (webView != null) {
					webView.onResume();
				}
				webViewPaused = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	int pendingIndex = 0;
	// what: 0 page loaded, 1 open a history record, 2 hide loading view, 3 retry WebView setup
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Injects the records, then hides the loading overlay after
				// BasicData.mLoadingTimeHistory.
				String url="javascript:initHistoryList("+app.getRecordStore().getSortedRecords()+")";
				webView.loadUrl(url);
				Message msg2 = handler.obtainMessage();
				msg2.what = 2;
				handler.sendMessageDelayed(msg2,BasicData.mLoadingTimeHistory);
				break;
			case 1:
				int recordId=msg.getData().getInt("id");
				// A negative id returns at once, skipping the rest, including super.handleMessage.
				if(recordId<0) return;
				RecordStore rec=app.getRecordStore();
				JSONObject record=rec.findRecord(recordId);
				int num;
				try {
					// count decides which people are read: 1 reads personTagA as the single
					// person, 2 reads personTagA and personTagB. A missing "count" or "type"
					// throws JSONException, which is caught, and no editor opens.
					num = record.getInt("count");
					int type=record.getInt("type");
					JSONObject personA=null,personB=null,personS=null;
					if(num==1)
						personS=record.getJSONObject("personTagA");
					if(num==2)
					{
						personA=record.getJSONObject("personTagA");
						personB=record.getJSONObject("personTagB");
					}
					// Types 1 and 2 open the single editor as male or female with personS. Types
					// 3, 4 and 5 open EditorActivity2 with dmode "0", "1" and "2". For example,
					// {"count":2,"type":4} gives dmode "1" with person1 from personTagA and
					// person2 from personTagB. Any other type opens nothing.
					if(type==1)
					{
						Intent i = new Intent();
						i.setClass(HistroyActivity.this, EditorActivity.class);
						Bundle b = new Bundle();
						b.putString("editType", "edit");
						b.putString("sexualType", "male");
						b.putString("person", personS.toString());
						i.putExtras(b);
						// Started for a result, so when the editor returns REQBACK_CODE,
						// onActivityResult re-injects the updated records.
						HistroyActivity.this.startActivityForResult(i, BasicData.REQUEST_CODE);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
					else if(type==2)
					{
						Intent i = new Intent();
						i.setClass(HistroyActivity.this, EditorActivity.class);
						Bundle b = new Bundle();
						b.putString("editType", "edit");
						b.putString("sexualType", "female");
						b.putString("person", personS.toString());
						i.putExtras(b);
						HistroyActivity.this.startActivityForResult(i, BasicData.REQUEST_CODE);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
					else if(type==3)
					{
						Intent i = new Intent();
						i.setClass(HistroyActivity.this, EditorActivity2.class);
						Bundle b = new Bundle();
						b.putString("dmode","0");
						b.putString("editType", "edit");
						b.putString("person1", personA.toString());
						b.putString("person2", personB.toString());
						i.putExtras(b);
						HistroyActivity.this.startActivityForResult(i, BasicData.REQUEST_CODE);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
					else if(type==4)
					{
						Intent i = new Intent();
						i.setClass(HistroyActivity.this, EditorActivity2.class);
						Bundle b = new Bundle();
						b.putString("dmode","1");
						b.putString("editType", "edit");
						b.putString("person1", personA.toString());
						b.putString("person2", personB.toString());
						i.putExtras(b);
						HistroyActivity.this.startActivityForResult(i, BasicData.REQUEST_CODE);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
					else if(type==5)
					{
						Intent i = new Intent();
						i.setClass(HistroyActivity.this, EditorActivity2.class);
						Bundle b = new Bundle();
						b.putString("dmode","2");
						b.putString("editType", "edit");
						b.putString("person1", personA.toString());
						b.putString("person2", personB.toString());
						i.putExtras(b);
						HistroyActivity.this.startActivityForResult(i, BasicData.REQUEST_CODE);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case 2:
				// Runs BasicData.mLoadingTimeHistory after the records were injected.
				loadingLayout.setVisibility(View.GONE);
				break;
			case 3:
				// Repeats onCreate's WebView setup. On failure it shows a toast and schedules
				// nothing, so setup is retried at most once.
				try {
					webView = (WebView) findViewById(R.id.webview);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setHorizontalScrollBarEnabled(false);
					webView.setVerticalScrollBarEnabled(false);
					webView.setWebChromeClient(new WebChromeClient());
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
						}

						// An empty override that does not call super, so load errors get no
						// handling here.
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

						}

						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							Message msg = handler.obtainMessage();
							msg.what = 0;
							handler.sendMessage(msg);
						}
					});
					webView.addJavascriptInterface(HistroyActivity.this, "historyList");
					webView.addJavascriptInterface(new JavaScriptObject(HistroyActivity.this, handler), "myjsobj");
					webView.loadUrl("file:///android_asset/historyList.html");
					webView.reload();
				} catch (Exception e) {
					e.printStackTrace();
					showToast("杯具⊙﹏⊙‖∣ 你的手机不爱我，页面打不开~");
				} finally {
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
