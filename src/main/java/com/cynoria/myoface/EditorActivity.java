/*
 * Runs an avatar editor screen: a WebView loads a local HTML page that draws the face, and a pager
 * of seventeen category grids below it lets the user pick parts and colors. onCreate reads the
 * launching intent, builds per-category label and value lists from the shared application object,
 * sizes the layout, loads the page and then builds tabs and grids, in that order. Each pick writes
 * into the application's selectedIds or selectedColors row for the current sex and is pushed to
 * the page as a javascript: URL call. A Handler sequences page initialisation, the loading overlay
 * and record storage. The save and share buttons capture the WebView into a PNG file after a
 * storage permission request.
 */
package com.cynoria.myoface;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.Toast;

import com.permission.core.PermissionHelper;
import com.permission.core.request.callback.PermissionCallback;
import com.cynoria.util.FileUtils;
import com.cynoria.util.KeyboardUtils;
import com.cynoria.util.UriPermissionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is handed to the page as the JavaScript interface named headEdit, and it is the
 * click listener for every button and overlay bound in initViews.
 */
@SuppressLint("JavascriptInterface")
public class EditorActivity extends Activity implements OnClickListener {

	/**
	 * Overlay shown while the page initialises; message 9 hides it, and message 10 schedules
	 * message 9 after the init call.
	 */
	private RelativeLayout loadingLayout;
	private ImageView loadingImage; 
	
	/**
	 * Progress indicator toggled by handler messages 7 (shown) and 8 (hidden).
	 */
	private View progressView; 
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 3dp at density 1.5 is 4.5, plus
	 * 0.5 gives 5.0, so 5px.
	 */
	public static int dpToPx(final Context context, final float dp) {
    	return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
 	}

	private EditText bubbleEditText;
	/**
	 * Settings overlay; it starts invisible, the settings button shows it, and a tap on the
	 * overlay itself or on its close button hides it again.
	 */
	private View settingsLayout; 
	private Button settingsCloseButton;
	private Button settingsUserLearnButton;
	private Button settingsRestoreButton;
	private Button settingsSoundSwitchButton;
	
	/**
	 * Guide overlay, looked up each time it is shown (first visit or the settings guide button); a
	 * tap on it sets it to GONE.
	 */
	private RelativeLayout userLearnLayout;
	
	/**
	 * Raw pixel size of the default display, read in initParams and converted to dp for the layout
	 * split below.
	 */
	private int screenWidthPx; 
	private int screenHeightPx;
	private int widthDp;
	private int heightDp; 
	/**
	 * The face area takes the upper half of the screen height in dp; opHeightDp is what remains
	 * after it and the 48dp bottom bar, and the grid cell height is derived from that.
	 */
	private int showHeightDp; 
	private int opHeightDp;
	private int gridItemHeightDp;
	/**
	 * Last tab-centering runnable posted by scrollToTab, kept so a newer request can cancel it
	 * before it runs; the runnable clears it once it has run.
	 */
	private Runnable pendingScroll;
	private HorizontalScrollView tabScrollView;
	
	/**
	 * Three separate pools, each loaded with one clip in initParams; a clip is played only while
	 * BasicData.isSoundOn is true, and all three pools are released in onDestroy.
	 */
	private SoundPool saveSound; 
	private int saveSoundId; 
	private SoundPool shareSound;
	private int shareSoundId;
	private SoundPool shakeSound;
	private int shakeSoundId;
	
	TabWidget tabWidget; 
	ImageView tabCursor;
	/**
	 * Width in pixels of each tab indicator and of the sliding cursor image, set to 21.7 percent
	 * of the screen width in initTabs.
	 */
	int cursorWidth;
 
	/**
	 * Static, so the value is shared by every instance of the activity and overwritten by each
	 * initParams; 0 selects the male row and 1 the female row of the application's selection
	 * arrays.
	 */
	private static int sexIndex = 0;    
	/**
	 * 1 when the intent's editType is "edit", in which case initData loads the face JSON from
	 * person; 0 otherwise.
	 */
	private static int editMode = 0; 
	private static boolean flagOne = false;
	private static boolean flagTwo = false;
	private static boolean flagThree = false; 
	/**
	 * Full path of the last PNG written by saveBitmapToFile, set before the write and read by the
	 * share callback.
	 */
	String savedImagePath;
	
	/**
	 * Saved file names are this prefix, the current time in milliseconds and ".png", for example
	 * FaceQ12345.png for millisecond value 12345.
	 */
	private String filePrefix = "FaceQ";
	private String logTag = "myoface"; 	
	 
	private BasicDataApplication app = null;

	/**
	 * True between onPause pausing the WebView and onResume resuming it, so onResume only calls
	 * webView.onResume after a matching pause.
	 */
	private boolean webViewPaused = false;
	/**
	 * Guards against re-entering the save and share click handlers while one is still running.
	 */
	private boolean saving = false;
	private boolean sharing = false;
	
	/**
	 * JSON text of a saved face, read from the "person" extra only in edit mode and parsed in
	 * initData.
	 */
	private String person = null;
	 
	private int bottomBarHeightDp = 48;
	/**
	 * Index of the page shown in the ViewPager, which is also the category index used by grid
	 * clicks, the adapters and the color picker; set in onPageSelected and reset to 0 by initData.
	 */
	private int currentTab = 0; 
	
	/**
	 * Private preferences file "config"; the editor is kept open for the sound switch and
	 * first-visit flag, each written with commit.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	
	/**
	 * One list per category, in tab order, holding the resource id shown in each grid cell.
	 */
	private List<List<Integer>> labelIdLists = new ArrayList<List<Integer>>(); 
	/**
	 * Parallel to labelIdLists: for each cell, the value stored in selectedIds and sent to the
	 * page, so position i in both lists is the same item.
	 */
	private List<List<Integer>> valueLists = new ArrayList<List<Integer>>(); 
	
	
	/**
	 * Decodes one raw resource into a bitmap on a background thread, stores it in BitmapCacheLru
	 * under the resource id as a decimal string, then sets it on the target ImageView only if that
	 * view still carries the same id as its tag. The view is held through a WeakReference, so a
	 * pending task does not keep a discarded cell reachable.
	 */
	class ImageLoadTask extends AsyncTask{
		/**
		 * Remembered from the background call so that showBitmap, on the main thread, can compare
		 * it with the view's tag.
		 */
		private int resId = 0;
		private final WeakReference<ImageView> viewRef;
		
		public ImageLoadTask(ImageView view) { 
			viewRef = new WeakReference<ImageView>( view );
		}
		

		/**
		 * RGB_565 stores two bytes per pixel instead of four for ARGB_8888, halving memory per
		 * grid image; the resource stream is closed right after decoding.
		 */
		protected Bitmap decodeBitmap(Integer... ids) {
			resId=ids[0];
			BitmapFactory.Options option = new BitmapFactory.Options();
		    option.inPreferredConfig = Bitmap.Config.RGB_565;
		    option.inPurgeable = true;
		    option.inInputShareable = true;
		    InputStream in = getResources().openRawResource(resId);
		    Bitmap bm = BitmapFactory.decodeStream(in, null, option);
		    try { in.close(); } catch (IOException e) { e.printStackTrace(); }
		    if(bm == null)
		    {
		    	Log.e(logTag, "doInBackground bitmap==null|"+resId);
		    }
		    // The key is the decimal resource id, the same key getView uses for its cache lookup.
		    BitmapCacheLru.put(String.valueOf(resId), bm);
		    return bm;
		}
		
		/**
		 * Runs on the main thread after decoding and does nothing when decoding produced no bitmap
		 * or the view has been collected.
		 */
		protected void showBitmap(Bitmap bm) {
			if(viewRef != null && bm != null)
			{ 
				final ImageView iv = viewRef.get();
				// A recycled cell that now shows another item keeps that item's image.
				if( iv != null && Integer.valueOf(resId).equals(iv.getTag()) )
				{
					iv.setImageBitmap(bm);
				}
			} 
			
		}
		
 
		@Override
		protected Object doInBackground(Object[] params) {
			// execute is called with an Integer array, which arrives here as params and is passed
			// through unchanged.
			return decodeBitmap((Integer[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showBitmap((Bitmap)result);
		}
	}
	
	
	/**
	 * Must run before setContentView and initData: it sets sexIndex, editMode and person from the
	 * intent extras and derives the dp heights that initViews and the grid adapter use. For a
	 * screen 640dp tall, showHeightDp is 320, opHeightDp is 640 - 48 - 320 = 272, and
	 * gridItemHeightDp is (272 - 44) * 2 / 5 = 91.
	 */
	public void initParams()
   	{
		preferences = this.getSharedPreferences("config", MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// Build.VERSION.SDK is a string, so it is parsed into an int here, replacing the field's
		// initial 10.
		sdkVersion = Integer.parseInt(Build.VERSION.SDK);

    	
    	// Each pool allows up to ten streams; load returns the id that the click handlers later
    	// pass to play.
    	saveSound = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);  
    	saveSoundId = saveSound.load(this, R.raw.save_succeed, 1);
	
		shareSound = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		shareSoundId = shareSound.load(this, R.raw.share_succeed, 1);
		
    	shakeSound = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);  
    	shakeSoundId = shakeSound.load(this, R.raw.shake, 1);
    	
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		screenWidthPx = dm.widthPixels; 
		screenHeightPx = dm.heightPixels;
		widthDp = pxToDp(this,screenWidthPx);
		heightDp = pxToDp(this,screenHeightPx);
		showHeightDp = heightDp/2;
		opHeightDp = heightDp - bottomBarHeightDp - showHeightDp; 
		gridItemHeightDp = (opHeightDp - 44) * 2 / 5;
		Log.d(logTag, "widthPixels:"+screenWidthPx+"|heightPixels:"+screenHeightPx+"|widthdp:"+widthDp+"|heightdp:"+heightDp+"|heightdp_show:"+showHeightDp+"|heightdp_op:"+opHeightDp+"|heightdp_griditem:"+gridItemHeightDp);
		
		// If the intent has no extras, getString on the null bundle throws, sexualType falls back
		// to "" and editType stays "", giving sexIndex 0 and editMode 0.
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		String editType = ""; 
		String sexualType;
		try{
			editType=extras.getString("editType"); 
			sexualType=extras.getString("sexualType");
		}catch(Exception e){
			e.printStackTrace();
			sexualType = "";
		}
		
		if(sexualType.equals("female"))
		{
			sexIndex = 1;
		}else{
			sexIndex = 0;
		}
   	
		// Only edit mode reads the person extra; in create mode person stays null and initData
		// skips the JSON load.
		if(editType.equals("edit"))
		{
			editMode = 1;
			person = extras.getString("person");
		}else{
			editMode = 0;
		}
		 
	}
	
	/**
	 * Rounds to the nearest dp: 1080px at density 2.75 is 392.7, plus 0.5 gives 393.2, so 393dp.
	 */
	public static int pxToDp(final Context context, final float px) {
    	return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
  	}

	/**
	 * Name of the page's JavaScript function for a category, read from the string resource in
	 * app.jsFunctionNameIds; callers build javascript:name(value) from it.
	 */
	private String getLabel(int category)
   	{
		return getString(app.jsFunctionNameIds[category]);
	}
	
	/**
	 * Builds the argument text for a page call. For the two color categories it drops the first
	 * three characters of the color resource's string value and quotes the rest with a '#', so a
	 * value such as #ff1a2b3c becomes '#1a2b3c'; for every other category it is the plain integer
	 * from valueLists.
	 */
	private String getItemValueText(int sexIndex, int category, int inx)
	{
		String value ="";  
		if(category==app.hairColorIndex || category==app.faceColorIndex)
		{
			String color = getString(labelIdLists.get(category).get(inx));
			value ="'#"+color.substring(3)+"'";
		}else{
			int iValue = valueLists.get(category).get(inx);
			value = ""+iValue;
		}
		return value;
	}
	 
	/**
	 * Runs on the main thread. Codes: 10 sends the face to the page and schedules 9; 9 hides the
	 * loading overlay; 7 and 8 show and hide progressView; 1, 2 and 3 show fixed toasts; 12 stores
	 * the current face; 11 rebuilds and reloads the WebView.
	 */
	Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 10: // start initializing the head editor
				// The JSON object is concatenated through its toString, so the page receives an
				// object literal as the argument of initHeadEdit.
				String url = "javascript:initHeadEdit("+buildFaceJson()+")";
				Log.e(logTag, "MSG_START_INIT_HEADEDIT|url_init:"+url);
				webView.loadUrl(url);
				Message msg_init = messageHandler.obtainMessage();
				msg_init.what = 9;
				// The loading overlay stays up for BasicData.mLoadingTimeSingle milliseconds after
				// the init call before message 9 hides it.
				messageHandler.sendMessageDelayed(msg_init, BasicData.mLoadingTimeSingle);
				break;
			case 9: // initialization completed
				loadingLayout.setVisibility(View.GONE);
				break;
			case 7: // start loading
				progressView.setVisibility(View.VISIBLE);
				break;
			case 8: // end loading
				progressView.setVisibility(View.INVISIBLE);
				break;	
			case 2:
				showBottomToast(getResources().getString(R.string.msg_sdcard_false));
				break;
			case 1:
				showBottomToast(getResources().getString(R.string.msg_net_connected_false));
				break;
			case 3:
				showBottomToast(getResources().getString(R.string.msg_wx_installed_false));
				break;
			case 12: // store the saved face
				try
				{
					JSONObject savedFace = buildFaceJson();			
					// Sex is mapped to 1 for male (sexIndex 0) and 2 for female, and that same
					// number is passed as both of addRecord's first two arguments.
					int currentGender = sexIndex==0?1:2;			
					Log.e(logTag, currentGender+"|"+currentGender+"|"+savedFace.toString());
					app.getRecordStore().addRecord(currentGender, currentGender, savedFace);
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 11: // reload the head editor page
				try{	
					// Repeats the WebView setup from initViews; in the code shown, message 11 is
					// posted only when that setup threw. onPageFinished again posts message 10, so
					// a successful reload continues through the normal init path.
					String sUrl = "file:///android_asset/headEdit.html";
					webView = (WebView)findViewById(R.id.webview);
					WebSettings ws = webView.getSettings();
					ws.setJavaScriptEnabled(true);
					webView.setHorizontalScrollBarEnabled(false);
					webView.setVerticalScrollBarEnabled(false);
		            webView.setWebChromeClient(new WebChromeClient());
					webView.setWebViewClient(new WebViewClient() {

		                @Override
		                public void onPageFinished(WebView view, String url) {
		                	super.onPageFinished(view, url);	
		                	Message msg = messageHandler.obtainMessage();
							msg.what = 10;
							messageHandler.sendMessage(msg);
		                }
		                @Override
		                public void onPageStarted(WebView view, String url, Bitmap favicon) {
		                     super.onPageStarted(view, url, favicon);		                     	                      
		                }
		                @Override
		                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		                }
		            });
					// Exposes the activity to page scripts under the name headEdit, the same name
					// initViews uses.
					webView.addJavascriptInterface(EditorActivity.this, "headEdit");
					webView.loadUrl(sUrl);
					webView.reload();	                
				}catch(Exception e){
					e.printStackTrace();
					showCenterToast(getResources().getString(R.string.msg_open_fault));
				}
				break;
			
			default:break;
			}	
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Snapshot of the current selections in row sexIndex as nested objects keyed by part name,
	 * each holding an id plus x and y, which are always 0; hair and face also carry their stored
	 * color strings. The sexual id is 1 for male and 0 for female, the inverse that applyFaceJson
	 * undoes with 1 - id. Returns null if any put throws.
	 */
	private JSONObject buildFaceJson(){
		try{
			JSONObject json = new JSONObject();
			JSONObject genderData = new JSONObject();			
			genderData.put("id", sexIndex==0?1:0);
			
			JSONObject hairData = new JSONObject();
			hairData.put("id", app.selectedIds[sexIndex][app.hairIndex]);
			hairData.put("color", app.selectedColors[sexIndex][app.hairColorIndex]);
			hairData.put("x", 0);
			hairData.put("y", 0);
			
			JSONObject faceData = new JSONObject();
			faceData.put("id", app.selectedIds[sexIndex][app.faceIndex]);
			faceData.put("color", app.selectedColors[sexIndex][app.faceColorIndex]);
			faceData.put("x", 0);
			faceData.put("y", 0);
			
			JSONObject faceMouthData = new JSONObject();
			faceMouthData.put("id", app.selectedIds[sexIndex][app.mouthIndex]);
			faceMouthData.put("x", 0);
			faceMouthData.put("y", 0);
			
			JSONObject faceEyeData = new JSONObject();
			faceEyeData.put("id", app.selectedIds[sexIndex][app.eyeIndex]);
			faceEyeData.put("x", 0);
			faceEyeData.put("y", 0);
			
			JSONObject faceEyebrowData = new JSONObject();
			faceEyebrowData.put("id", app.selectedIds[sexIndex][app.eyebrowIndex]);
			faceEyebrowData.put("x", 0);
			faceEyebrowData.put("y", 0);						
						
			JSONObject headData = new JSONObject();
			headData.put("id", app.selectedIds[sexIndex][app.hatIndex]);
			headData.put("x", 0);
			headData.put("y", 0);
			
			JSONObject habitData = new JSONObject();
			habitData.put("id", app.selectedIds[sexIndex][app.hobbyIndex]);
			habitData.put("x", 0);
			habitData.put("y", 0);
			
			JSONObject clothData = new JSONObject();
			clothData.put("id", app.selectedIds[sexIndex][app.clothIndex]);
			clothData.put("x", 0);
			clothData.put("y", 0);
			
			JSONObject bubbleData = new JSONObject();
			int bubble_id = app.selectedIds[sexIndex][app.bubbleIndex]; 
			// Bubble selection -1, as in EditorActivity2, is the entry that opens the text editor
			// (see the grid click handler). It is written out as 0, so a saved face never carries -1.
			bubbleData.put("id", (bubble_id==-1)?0:bubble_id);
			bubbleData.put("x", 0);
			bubbleData.put("y", 0);
			
			JSONObject featureData = new JSONObject();
			featureData.put("id", app.selectedIds[sexIndex][app.featureIndex]);
			featureData.put("x", 0);
			featureData.put("y", 0);
			
			JSONObject glassData = new JSONObject();
			glassData.put("id", app.selectedIds[sexIndex][app.glassIndex]);
			glassData.put("x", 0);
			glassData.put("y", 0);
			
			JSONObject expressData = new JSONObject();
			expressData.put("id", app.selectedIds[sexIndex][app.expressIndex]);
			expressData.put("x", 0);
			expressData.put("y", 0);
			
			JSONObject faceNoseData = new JSONObject();
			faceNoseData.put("id", app.selectedIds[sexIndex][app.noseIndex]);
			faceNoseData.put("x", 0);
			faceNoseData.put("y", 0);
			
			JSONObject backgroundData = new JSONObject();
			backgroundData.put("id", app.selectedIds[sexIndex][app.backgroundIndex]);
			backgroundData.put("x", 0);
			backgroundData.put("y", 0);
			
			json.put("sexual", genderData);
			json.put("hair", hairData);
			json.put("face", faceData);
			json.put("mouth", faceMouthData);
			json.put("eye", faceEyeData);
			json.put("eyebrow", faceEyebrowData);
			json.put("hat", headData);
			json.put("hobby", habitData);
			json.put("cloth", clothData);		
			json.put("feature", featureData);
			json.put("glass", glassData);
			json.put("express", expressData);
			json.put("nose", faceNoseData);
			json.put("background", backgroundData);
			json.put("bubble", bubbleData);
			
			return json;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Centers the given tab in the horizontal tab strip with a smooth scroll, cancelling any
	 * scroll still queued so only the latest request runs.
	 */
	private void scrollToTab(final int inx)
	{
		final View tab = tabWidget.getChildAt(inx);
		if(pendingScroll != null){
			tabScrollView.removeCallbacks(pendingScroll);
		}
		pendingScroll = new Runnable(){

			@Override
			public void run() {
				// Left edge that puts the tab in the middle of the strip: for a tab at left 936
				// and width 234 in a strip 1080 wide, 936 - (1080 - 234) / 2 = 936 - 423 = 513.
				int scrollPos = tab.getLeft() - (tabScrollView.getWidth() - tab.getWidth()) / 2;
				tabScrollView.smoothScrollTo(scrollPos,0);
				pendingScroll = null;
			}
			
		};
		// The scroll runs on a later turn of the main-thread queue rather than inside the
		// page-change callback that requested it.
		tabScrollView.post(pendingScroll);
	}
	 
	
	/**
	 * Builds one three-column GridView and CategoryAdapter per entry of labelIdLists, then
	 * attaches the grids as ViewPager pages and creates one TabHost tab per app.tabIcons entry.
	 * Tabs and pages are kept in step: a tab change or tab click moves the pager, and
	 * onPageSelected swaps the tab icons, recenters the strip and sets currentTab. Must run after
	 * initData, which fills the lists and app, and initViews, which sets the webView and
	 * bubbleEditLayout used by the handlers.
	 */
	public void initTabs(Bundle savedInstanceState)
	{	
		for(int i=0; i<labelIdLists.size(); i++) {			
			GridView gv = new GridView(this);
			gv.setNumColumns(3);
			gv.setHorizontalSpacing(1);
			gv.setVerticalSpacing(1);
			gv.setColumnWidth(0);
			gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);			
			// The adapter's category is its loop index, so adapter i always reads labelIdLists,
			// valueLists and selection column i.
			CategoryAdapter adapter = new CategoryAdapter(this, labelIdLists.get(i));
			adapter.setCategory(i);
			gv.setAdapter(adapter);
			gv.setSelector(R.drawable.grid_view_item_selector_xml); 
			gv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {	
					// Clicks are interpreted against currentTab rather than the loop index i,
					// because the visible page is currentTab; positions outside that category's
					// list are ignored.
					if(position<0 || position>=labelIdLists.get(currentTab).size())
					{
						return; 
					}else{
					
				    	// Here "oldSuit" holds the previous suit selection and "newSuit" the new one.
				    	// Going from 0 to a suit saves cloth, background, hobby and hat, so that
				    	// going back to 0 restores them. Going from one suit to another keeps the
				    	// first snapshot.
				    	if((currentTab==app.suitIndex))
				    	{
				    		int oldSuit = app.selectedIds[sexIndex][currentTab];				   
				    		// The stored suit value comes from app.suitIds, while the four parts
				    		// it applies come from app.suitParts, both indexed by grid position;
				    		// savedSuitParts holds a separate snapshot for each sex row.
				    		int newSuit = app.suitIds[position];
				    		app.selectedIds[sexIndex][currentTab] = newSuit;				    		
				    		if(newSuit!=0)
				    		{
				    			if(oldSuit==0)
				    			{
				    				app.savedSuitParts[sexIndex][0] =  app.selectedIds[sexIndex][app.clothIndex];
				    				app.savedSuitParts[sexIndex][1] =  app.selectedIds[sexIndex][app.backgroundIndex];				    				
				    				app.savedSuitParts[sexIndex][2] =  app.selectedIds[sexIndex][app.hobbyIndex];
				    				app.savedSuitParts[sexIndex][3] =  app.selectedIds[sexIndex][app.hatIndex];  				    				
				    			}	
				    			app.selectedIds[sexIndex][app.clothIndex] = app.suitParts[position][0];
					    		app.selectedIds[sexIndex][app.backgroundIndex] = app.suitParts[position][1];					    		
					    		app.selectedIds[sexIndex][app.hobbyIndex] = app.suitParts[position][2];
					    		app.selectedIds[sexIndex][app.hatIndex] = app.suitParts[position][3];							    		
				    		}else{
				    			// Picking suit 0 while suit 0 is already selected changes nothing.
				    			if(oldSuit==0&&newSuit==0)
				    			{	    				
				    			}else{  				    				
				    				app.selectedIds[sexIndex][app.clothIndex] = app.savedSuitParts[sexIndex][0];
					    			app.selectedIds[sexIndex][app.backgroundIndex] = app.savedSuitParts[sexIndex][1];					    			
					    			app.selectedIds[sexIndex][app.hobbyIndex] = app.savedSuitParts[sexIndex][2];
					    			app.selectedIds[sexIndex][app.hatIndex] = app.savedSuitParts[sexIndex][3];	
				    			}
				    		}
				    		// All four suit parts are resent to the page whatever changed, then
				    		// the suit grid is redrawn, and the click returns before the generic
				    		// path below.
				    		String label1 = getLabel(app.clothIndex);
				    		String value1 = ""+app.selectedIds[sexIndex][app.clothIndex];  			    		
				    		String url = "javascript:"+label1+"("+value1+")";
				    		webView.loadUrl(url);
				    		
				    		String label2 = getLabel(app.backgroundIndex);
				    		String value2 = ""+app.selectedIds[sexIndex][app.backgroundIndex];				    		
				    		String url2 = "javascript:"+label2+"("+value2+")";
				    		webView.loadUrl(url2);
				    		
				    		String label3 = getLabel(app.hobbyIndex);
				    		String value3 = ""+app.selectedIds[sexIndex][app.hobbyIndex];
				    		String url3 = "javascript:"+label3+"("+value3+")";
				    		webView.loadUrl(url3);
				    		
				    		String label4 = getLabel(app.hatIndex);
				    		String value4 = ""+app.selectedIds[sexIndex][app.hatIndex];				    		
				    		String url4 = "javascript:"+label4+"("+value4+")";
				    		webView.loadUrl(url4);
				    		
				    		categoryAdapters.get(currentTab).setCategory(currentTab);
				    		categoryAdapters.get(currentTab).notifyDataSetChanged();
				    		
					    	return;
				    	}				    	
				    	if((currentTab==app.hairColorIndex) ) 
				    	{
				    		// A color entry equal to "select" opens the custom color picker
				    		// instead of storing a value; the picker stores the color itself.
				    		if(app.hairColors[position].equals("select"))
				    		{
				    			showColorPicker();
								return;
				    		}
				    		app.selectedColors[sexIndex][currentTab] = app.hairColors[position];				    		
				    	}else if((currentTab==app.faceColorIndex))
				    	{
				    		if(app.faceColors[position].equals("select"))
				    		{
				    			showColorPicker();
								return;
				    		}
				    		app.selectedColors[sexIndex][currentTab] = app.faceColors[position];
				    	}else{
				    		// Every other category stores the value list's entry for the cell, not
				    		// the grid position.
				    		app.selectedIds[sexIndex][currentTab] = valueLists.get(currentTab).get(position);
				    	}
						
						// Redrawing lets getView move the green highlight to the new selection.
						categoryAdapters.get(currentTab).setCategory(currentTab);
						categoryAdapters.get(currentTab).notifyDataSetChanged();  
						
						if(currentTab==app.bubbleIndex)
						{
							// The -1 bubble entry opens the text editor and raises the keyboard;
							// any other bubble hides the editor and keyboard.
							if(valueLists.get(currentTab).get(position)==-1)
							{
								bubbleEditLayout.setVisibility(View.VISIBLE);
								bubbleEditText.setFocusable(true);
								bubbleEditText.setFocusableInTouchMode(true);
								bubbleEditText.requestFocus();
								KeyboardUtils.showSoftInput(bubbleEditText);
							}else
							{
								bubbleEditLayout.setVisibility(View.INVISIBLE);
								KeyboardUtils.hideSoftInput(bubbleEditLayout);
							}
						}
						
						// Changing eyes, eyebrows, mouth or nose clears the expression: its
						// selection becomes 0 and the page receives the expression list's first
						// value, sent before the part itself.
						if(currentTab==app.eyeIndex 
								|| currentTab==app.eyebrowIndex 
								|| currentTab==app.mouthIndex
								|| currentTab==app.noseIndex )
						{
							app.selectedIds[sexIndex][app.expressIndex] = 0;
							String label = getLabel(app.expressIndex);
							String value = getItemValueText(sexIndex, app.expressIndex, 0);
							String url = "javascript:"+label+"("+value+")";
							webView.loadUrl(url);
						}
						
						// Generic page update for the clicked cell, such as javascript:name(12)
						// for an id or javascript:name('#1a2b3c') for a color, where name comes
						// from getLabel.
						String label = getLabel(currentTab);
						String value = getItemValueText(sexIndex, currentTab, position);					
						String url = "javascript:"+label+"("+value+")";						
						webView.loadUrl(url);
						Log.e(logTag, "url:"+url);
						// After the text-bubble entry is drawn, the last accepted bubble text,
						// already escaped by onClick, is sent again.
						if(currentTab==app.bubbleIndex && valueLists.get(currentTab).get(position)==-1){
							String text = "javascript:bubbleEdit('"+bubbleText+"')";
							webView.loadUrl(text);											
						}
					}
				}

				
			});			
			gv.setVerticalScrollBarEnabled(true);
			gv.setBackgroundResource(R.color.gridview_background_blue);
			// gridViews and categoryAdapters are filled in the same order as labelIdLists, so
			// categoryAdapters.get(currentTab) is the adapter of the visible grid.
			gridViews.add(gv);		
			categoryAdapters.add(adapter);
		}	
			
		tabScrollView = (HorizontalScrollView)findViewById(R.id.scrollview);
		tabHost = (TabHost) findViewById(R.id.tabhost);        
		// TabHost.setup with a LocalActivityManager is needed because each tab's content is an
		// intent for EmptyActivity; the content actually shown below the tabs is the ViewPager.
		localActivityManager = new LocalActivityManager (this, true); 
		localActivityManager.dispatchCreate(savedInstanceState);
		tabHost.setup();
		tabHost.setup(localActivityManager);		
		tabWidget = tabHost.getTabWidget(); 	 
		tabCursor = (ImageView) findViewById(R.id.tab_cursor);
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.cursor);
        int cursorW = b.getWidth();
        int cursorH = b.getHeight();
        // For a 1080px wide screen this gives (int) 234.36 = 234px per tab.
        cursorWidth=(int)(screenWidthPx*0.217);      
        Matrix matrix = new Matrix();
        // Scales only horizontally, so the cursor image is stretched to exactly one tab width: a
        // 100px wide source gets a factor of 2.34 at the width above.
        matrix.postScale(cursorWidth*1.0f/(cursorW*1.0f), 1.0f);
        Bitmap resizeBmp = Bitmap.createBitmap(b, 0, 0, cursorW, cursorH, matrix, true);
        tabCursor.setImageBitmap(resizeBmp);
        // The scaled copy is already on the ImageView, so the full-size decoded source is
        // recycled.
        if ( b != null && !b.isRecycled() )
        {
        	b.recycle(); 
        }
		Intent intent = new Intent(this, EmptyActivity.class);      
        for (int i = 0; i < app.tabIcons.length; i++) {
                View tabIndicator = LayoutInflater.from(this).inflate(
                                R.layout.tabwidget, null);  
                // Each indicator is exactly cursorWidth wide and 40dp high, so the cursor offset
                // position * cursorWidth lines up with tab position.
                tabIndicator.setLayoutParams(new LayoutParams(cursorWidth, dpToPx(this,40)));
                ImageView titleIv = (ImageView) tabIndicator.findViewById(R.id.iv_title);
                // The first tab starts with its selected icon because currentTab starts at 0.
                if(i==0){
                	titleIv.setBackgroundResource(app.tabSelectedIcons[i]);
                }else{
                	titleIv.setBackgroundResource(app.tabIcons[i]);
                }
                // The tab tag is the index as a string, which onTabChanged parses back into a page
                // number.
                tabHost.addTab(tabHost.newTabSpec(i + "").setIndicator(tabIndicator).setContent(intent)); 
        }	 
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PageAdapter(gridViews));
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
		    @Override
		    public void onPageSelected(int position) {
		    	if(position<0||position>=app.tabIcons.length){
		    		return;
		    	}
		    	scrollToTab(position);
                // The old tab is reset to its normal icon before currentTab is overwritten;
                // reversing these steps would lose the old index.
                RelativeLayout tabView = (RelativeLayout)tabWidget.getChildAt(currentTab);
                ImageView iv = (ImageView)tabView.findViewById(R.id.iv_title);
                iv.setBackgroundResource(app.tabIcons[currentTab]);                
                tabView = (RelativeLayout)tabWidget.getChildAt(position);
                iv = (ImageView)tabView.findViewById(R.id.iv_title);
                iv.setBackgroundResource(app.tabSelectedIcons[position]);		    	
		        currentTab = position;
		        // Leaving the bubble tab hides the bubble editor and keyboard if they are showing.
		        if(currentTab!=app.bubbleIndex&&bubbleEditLayout.getVisibility()==View.VISIBLE)
		        {
		        	bubbleEditLayout.setVisibility(View.INVISIBLE);
					KeyboardUtils.hideSoftInput(bubbleEditLayout);
		        }
		    }
		    @Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The cursor sits at (position + positionOffset) * cursorWidth: halfway from page
				// 2 to page 3 with a width of 234, it is at 2.5 * 234 = 585px.
				Matrix matrix = new Matrix();
				matrix.setTranslate(position*(cursorWidth), 0);  
				matrix.postTranslate(positionOffset*(cursorWidth) , 0);
				tabCursor.setImageMatrix(matrix);
		    }
		    @Override
		    public void onPageScrollStateChanged(int arg0) { 
		    }
		});
       
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                	// Tab ids are the decimal indices set in the addTab loop; an index outside the
                	// icon list is ignored.
                	int inx = Integer.valueOf(tabId);
                	if(inx<0||inx>=app.tabIcons.length)
    		    	{
    		    		return;
    		    	}
                	viewPager.setCurrentItem(inx);  
                }
        });   
        // Each of the seventeen tab children, 0 to 16, gets its own listener that moves the pager
        // directly, so app.tabIcons must hold at least seventeen entries for getChildAt to return
        // a view for each.
        tabWidget.getChildAt(0).setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	            viewPager.setCurrentItem(0);
	        }
     	});
		tabWidget.getChildAt(1).setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	            viewPager.setCurrentItem(1);
	        }
     	});
		tabWidget.getChildAt(2).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(2);
		    }
		});
		tabWidget.getChildAt(3).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(3);
		    }
		});
		tabWidget.getChildAt(4).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(4);
		    }
		});
		tabWidget.getChildAt(5).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(5);
		    }
		});
		tabWidget.getChildAt(6).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) { 
		        viewPager.setCurrentItem(6);
		    }
		});
		tabWidget.getChildAt(7).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(7);
		    }
		});
		tabWidget.getChildAt(8).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(8);
		    }
		});
		tabWidget.getChildAt(9).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(9);
		    }
		});
		tabWidget.getChildAt(10).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(10);
		    }
		});
		tabWidget.getChildAt(11).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(11);
		    }
		});
		tabWidget.getChildAt(12).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    viewPager.setCurrentItem(12); 
			}
		});
		tabWidget.getChildAt(13).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(13);
		    }
		});
		tabWidget.getChildAt(14).setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        viewPager.setCurrentItem(14);
		    }
		});
		tabWidget.getChildAt(15).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    viewPager.setCurrentItem(15);
			}
		});
		tabWidget.getChildAt(16).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    viewPager.setCurrentItem(16);
			}
		});
	}
		
	/**
	 * Serves the prebuilt GridViews as pages: a page's view is added to the pager when
	 * instantiated and removed when destroyed, while the list keeps every view, so a page that
	 * returns is the same view object.
	 */
	private class PageAdapter extends PagerAdapter {
		private List<View> views;
		private PageAdapter(List<View> views) {
			this.views = views;
		}
		
		@Override
		public int getCount() {
		    return views.size();
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
		    ((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
		    // Returning POSITION_NONE makes the pager treat every page as changed whenever the
		    // adapter is notified, so it removes and re-adds them.
		    return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
		    // The key returned by instantiateItem is the view itself, so identity comparison is
		    // enough.
		    return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
		// No pager state is saved, and restoreState ignores what it is given.
		return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}
	
	/**
	 * Follow-up run by saveImageWithPermission only after saveBitmapToFile has returned true.
	 */
	private interface SaveCallback {
				void onSaved();
	}
	
	/**
	 * Grid adapter for one category: items are the label resource ids, and category, set after
	 * construction, selects which value list and selection entry decide the green highlight. Each
	 * getView call sets the cell's background again, green for the selected cell and white for the
	 * rest.
	 */
	public class CategoryAdapter extends BaseAdapter {
		private List<Integer> items;
		Context context;
		int category = 0;
		
		public CategoryAdapter(Context context, List<Integer> items){
			this.context = context;
			this.items = items;
		}
		
		public void setCategory(int category){
			this.category = category;
		}
		
		@Override		
		public int getCount() {
			return items.size();
		}

		@Override		
		public Object getItem(int position) {
			return items.get(position);
		} 
		
		@Override		
		public long getItemId(int position) {
			return position;
		}		
		@SuppressWarnings("deprecation")
		@Override		
		public View getView(int position, View convertView, ViewGroup arg2) {
			// New cells get a fixed height of gridItemHeightDp converted to pixels; recycled cells
			// keep it, and every branch below sets the background, so no highlight carries over
			// from a cell's previous position.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.tab_griditem, null);
				convertView.setLayoutParams(new GridView.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(EditorActivity.this, gridItemHeightDp)));
			}
			 			
			if(category==app.hairColorIndex){
				// The "select" cell is green when the stored color is not a key of the preset
				// color map, meaning a color picked with the color picker is in use.
				if(app.hairColors[position].equals("select")){
					String colorStr = app.selectedColors[sexIndex][category];
					HashMap<String,Integer> vMap = app.getHairColorMap();
					if(vMap.containsKey(colorStr)){
						convertView.setBackgroundResource(R.color.white);
					}else{
						convertView.setBackgroundResource(R.color.gridview_selected_green);
					} 
				}else if(!app.hairColors[position].equals(app.selectedColors[sexIndex][category])){
		    		convertView.setBackgroundResource(R.color.white);
		    	}else
		    	{
		    		convertView.setBackgroundResource(R.color.gridview_selected_green); 
		    	}		    		    	  
		    }else if(category==app.faceColorIndex){
				if(app.faceColors[position].equals("select")){
					String colorStr = app.selectedColors[sexIndex][category];
					HashMap<String,Integer> vMap = app.getFaceColorMap();
					if(vMap.containsKey(colorStr)){
						convertView.setBackgroundResource(R.color.white);
					}else{
						convertView.setBackgroundResource(R.color.gridview_selected_green);
					} 
				}else if(!app.faceColors[position].equals(app.selectedColors[sexIndex][category])){
		    		convertView.setBackgroundResource(R.color.white);
		    	}else
		    	{
		    		convertView.setBackgroundResource(R.color.gridview_selected_green); 
		    	}		    		    	  
		    }else{
		    	// Non-color cells are green when their value equals the stored id; for the suit
		    	// tab that is the stored suit value.
		    	if(!(valueLists.get(category).get(position)==app.selectedIds[sexIndex][category])){
		    		convertView.setBackgroundResource(R.color.white); 
		    	}else
		    	{  
		    		convertView.setBackgroundResource(R.color.gridview_selected_green); 
		    	}
		    }
			// Color cells use their color resource directly as the image view's background, so
			// they need no background decoding.
			if(category==app.hairColorIndex || category==app.faceColorIndex)
			{
				ImageView imageview = (ImageView)convertView.findViewById(R.id.itemimage);
				imageview.setBackgroundResource(items.get(position));
			}else{				
				ImageView imageview = (ImageView)convertView.findViewById(R.id.itemimage);					
				int resId = items.get(position);				
				// The tag is the resource id that ImageLoadTask checks before setting its result,
				// since a recycled view may have been reassigned in the meantime.
				imageview.setTag(resId);
				// On a cache miss the image is decoded off the main thread. The cell is blank until
				// decoding finishes.
				Bitmap bitmap = BitmapCacheLru.get(String.valueOf(resId));	
				if(bitmap==null)
				{					
					imageview.setImageDrawable(null);
					new ImageLoadTask(imageview).execute(new Integer[]{resId});							 
				}else{					
					imageview.setImageBitmap(bitmap);					
				}				
			}							
			return convertView;
		}		
	}
	

	
	/**
	 * Saves without a follow-up action; saveFace calls it with showHint true so a toast shows the
	 * saved path.
	 */
	public void saveImage(String fileName, boolean showHint)  //需要存储权限
	{
		this.saveImageWithPermission(fileName, showHint, null);
	}

	/**
	 * Requests WRITE_EXTERNAL_STORAGE with request code 1. Only on grant is the file written, and
	 * the callback runs only when writing returned true; a denial shows a toast, and a
	 * never-ask-again answer does nothing.
	 */
	public void saveImageWithPermission(String fileName, boolean showHint, SaveCallback callback)
	{
		UriPermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, new PermissionCallback() {
			@Override
			public void onGranted(int requestCode) {
				// 同意权限被授予
				if(saveBitmapToFile(fileName, showHint) && callback != null){
					callback.onSaved();
				}
			}
			@Override
			public void onDenied(int requestCode) {
				Toast.makeText(EditorActivity.this, getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onNeverAskAgain(int requestCode) {}
		});
	}

	/**
	 * Loads a saved face into the selection row given by the face's own sexual id (1 - id, so id 1
	 * gives row 0). Every field is read before any is written, so a missing key throws
	 * JSONException before any selection changes. Bubble and suit are set to 0 rather than to
	 * stored values, and the saved suit parts are left as they are.
	 */
	void applyFaceJson(JSONObject face){
		try {
			int gender = face.getJSONObject("sexual").getInt("id");
			gender = 1-gender;
			int hair = face.getJSONObject("hair").getInt("id");
			String color_hair = face.getJSONObject("hair").getString("color");
			int faceId = face.getJSONObject("face").getInt("id");
			String color_face = face.getJSONObject("face").getString("color");
			int eyebrow = face.getJSONObject("eyebrow").getInt("id");
			int eye = face.getJSONObject("eye").getInt("id");
			int mouth = face.getJSONObject("mouth").getInt("id");
			int nose = face.getJSONObject("nose").getInt("id");
			int feature = face.getJSONObject("feature").getInt("id");
			int hat = face.getJSONObject("hat").getInt("id");
			int bg = face.getJSONObject("background").getInt("id");
			int hobby = face.getJSONObject("hobby").getInt("id");
			int cloth = face.getJSONObject("cloth").getInt("id");
			int bubble = face.getJSONObject("bubble").getInt("id");
			int glass = face.getJSONObject("glass").getInt("id");
			int express = face.getJSONObject("express").getInt("id");
			
			app.selectedIds[gender][app.hairIndex] = hair;
			app.selectedColors[gender][app.hairColorIndex] = color_hair;
			app.selectedIds[gender][app.faceIndex] = faceId;
			app.selectedColors[gender][app.faceColorIndex] = color_face;
			app.selectedIds[gender][app.eyebrowIndex] = eyebrow;
			app.selectedIds[gender][app.eyeIndex] = eye;
			app.selectedIds[gender][app.mouthIndex] = mouth;
			app.selectedIds[gender][app.noseIndex] = nose;
			app.selectedIds[gender][app.featureIndex] = feature;
			app.selectedIds[gender][app.glassIndex] = glass;
			app.selectedIds[gender][app.clothIndex] = cloth;
			app.selectedIds[gender][app.hatIndex] = hat;
			app.selectedIds[gender][app.hobbyIndex] = hobby;
			app.selectedIds[gender][app.backgroundIndex] = bg;
			app.selectedIds[gender][app.expressIndex] = express;
			app.selectedIds[gender][app.bubbleIndex] = 0;
			app.selectedIds[gender][app.suitIndex] = 0;
			return;
		}catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Found by id in initViews; message 11 looks it up again when it rebuilds the page.
	 */
	private WebView webView;
	
	/**
	 * Uses the dp heights from initParams: the face background and the WebView layout get
	 * showHeightDp, the control area gets opHeightDp, and the second guide layout gets opHeightDp
	 * minus 44, the same 44 used in the grid cell height. It then binds buttons and overlays to
	 * this activity's onClick, picks the boy or girl loading image from sexIndex, and starts
	 * loading the page from the app assets, where onPageFinished posts message 10 to begin init.
	 */
	@SuppressLint("JavascriptInterface")
	public void initViews()
	{
		bgLayout = (RelativeLayout)findViewById(R.id.relativelayout_bg);		
		opLayout = (RelativeLayout)findViewById(R.id.relativelayout_op);
		
		webViewLayout = (RelativeLayout)findViewById(R.id.relativelayout_webview);
		RelativeLayout op_userlearn_layout = (RelativeLayout)findViewById(R.id.relativelayout_userlearn2);
		
		loadingLayout=(RelativeLayout)findViewById(R.id.relativelayout_myoface_loading);
		
		bubbleEditLayout = (RelativeLayout)findViewById(R.id.relativelayout_edittext);
		bubbleEditLayout.setOnClickListener(this); 
		
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) bgLayout.getLayoutParams();        
		params1.height = dpToPx(this,showHeightDp);
		params1.width = LayoutParams.FILL_PARENT;
        bgLayout.setLayoutParams(params1);
    
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) opLayout.getLayoutParams(); 
        params2.height = dpToPx(this,opHeightDp);
        params2.width = LayoutParams.FILL_PARENT;
        opLayout.setLayoutParams(params2);
        
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) webViewLayout.getLayoutParams(); 
        params3.height = dpToPx(this,showHeightDp);
        params3.width = LayoutParams.FILL_PARENT;
        webViewLayout.setLayoutParams(params3);
        
        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) op_userlearn_layout.getLayoutParams(); 
        params4.height = dpToPx(this,opHeightDp - 44);
        params4.width = LayoutParams.FILL_PARENT;
        op_userlearn_layout.setLayoutParams(params4);

		
		saveButton = (Button)findViewById(R.id.btnSave);
		backButton = (Button)findViewById(R.id.btnBackIndex);
		shareButton = (Button)findViewById(R.id.btnShare);
		settingsButton = (Button)findViewById(R.id.btnSettings);
					
		saveButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		backButton.setOnClickListener(this); 
		settingsButton.setOnClickListener(this);
		
		bubbleButton = (Button)findViewById(R.id.btn_qipao);	
		bubbleButton.setOnClickListener(this);
		bubbleEditText = (EditText)findViewById(R.id.et_qipao);
		

		
		settingsLayout = (RelativeLayout)findViewById(R.id.relativelayout_settings);
		settingsLayout.setOnClickListener(this);
		settingsLayout.setVisibility(View.INVISIBLE);
		
		settingsRestoreButton = (Button)findViewById(R.id.button_settings_huanyuan);
		settingsRestoreButton.setOnClickListener(this);
		
		settingsSoundSwitchButton = (Button)findViewById(R.id.button_settings_soundswitch);
		settingsSoundSwitchButton.setOnClickListener(this);
		
		// The sound button's image starts from the stored BasicData.isSoundOn value.
		if(BasicData.isSoundOn)
		{
			settingsSoundSwitchButton.setBackgroundResource(R.drawable.bt_settings_soundswitch_on);
		}else{
			settingsSoundSwitchButton.setBackgroundResource(R.drawable.bt_settings_soundswitch_off);
		}
		
		
		settingsCloseButton = (Button)findViewById(R.id.button_settings_close);
		settingsCloseButton.setOnClickListener(this);
		
		settingsUserLearnButton = (Button)findViewById(R.id.button_settings_userlearn);
		settingsUserLearnButton.setOnClickListener(this);
		
		   
		loadingImage = (ImageView)findViewById(R.id.imageview_myoface_loading);
		if(sexIndex==0)
		{
			loadingImage.setBackgroundResource(R.drawable.pic_loading_boy);
		}else{
			loadingImage.setBackgroundResource(R.drawable.pic_loading_girl);
		}
		
		
		String sUrl = "file:///android_asset/headEdit.html";

		try{
			
			webView = (WebView)findViewById(R.id.webview);  
			WebSettings ws = webView.getSettings();
			ws.setJavaScriptEnabled(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
	        webView.setWebChromeClient(new WebChromeClient());
	        
			webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                	super.onPageFinished(view, url);	
                	Message msg = messageHandler.obtainMessage();
					msg.what = 10;
					messageHandler.sendMessage(msg);
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                     super.onPageStarted(view, url, favicon);
                     	                      
                }
            });
			// Registering the interface before loadUrl makes headEdit available to scripts on the
			// page that is loaded next.
			webView.addJavascriptInterface(this, "headEdit");
			webView.loadUrl(sUrl);
			// The page is loaded from the asset URL and then reloaded; each finished load posts
			// message 10, which sends the face data again.
			webView.reload();
			
		}catch(Exception e){
			e.printStackTrace();
			// retry loading the head editor later
			Message msg = messageHandler.obtainMessage();
			msg.what = 11;
			// A failed setup is retried once, through message 11, after BasicData.mLoadingTimeRetry.
			messageHandler.sendMessageDelayed(msg, BasicData.mLoadingTimeRetry);
		}

	}
	
	/**
	 * Last accepted bubble text, already escaped and containing &el& line markers; empty until the
	 * bubble button accepts some text, and resent by grid clicks on the text-bubble entry.
	 */
	private String bubbleText = "";
	/**
	 * Single click dispatcher for every view registered in initViews, chosen by view id.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// The saving flag blocks re-entry only for the duration of this call. Message 12 is posted
		// from finally, so the face record is stored even if saveFace threw, and whether or not
		// the image file was written.
		case R.id.btnSave:
			if ( !saving )
			{
				try
				{
					saving = true;
					saveFace();
					if(BasicData.isSoundOn)
					{
						// Plays once at full left and right volume, priority 0, no loop, normal
						// rate.
						saveSound.play(saveSoundId, 1, 1, 0, 0, 1);
					}
				}catch ( Exception e )
				{
					e.printStackTrace();
				}finally{
					saving = false;				
					Message msg = messageHandler.obtainMessage();
					msg.what = 12;
					messageHandler.sendMessage(msg);
				}
			}
			break;
		case R.id.btnBackIndex:
			// Back returns BasicData.REQBACK_CODE with an empty intent, then slides out to the
			// right.
			setResult(BasicData.REQBACK_CODE, new Intent());
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);			
			break; 
		case R.id.btnShare:			
			if ( !sharing )
			{
				sharing = true;
				try
				{
					long timestamp = System.currentTimeMillis();
					// Share writes a new timestamped PNG without the path toast; the chooser is
					// opened from the callback, after the file exists.
					saveImageWithPermission(filePrefix+timestamp+".png", false, new SaveCallback() {
						@Override
						public void onSaved() {
							// onSaved runs only after saveBitmapToFile has written the file and set
							// savedImagePath.
							Uri uri = UriPermissionUtils.getUriForFile(EditorActivity.this, new File(savedImagePath));	
							Log.d("share","uri:"+uri);
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_STREAM, uri);
							intent.setType("image/*");
							startActivity(Intent.createChooser(intent, "分享到"));

						}
					});

				}catch ( Exception e )
				{
					e.printStackTrace();
				}finally{
					sharing = false;	
				}
				
			}
			break; 
		case R.id.btnSettings:
			settingsLayout.setVisibility(View.VISIBLE);
			break;  
		case R.id.btn_qipao:			
			// Counts length in units: a character in the CJK range U+4E00 to U+9FA5 counts 2 and
			// anything else 1, so "ab" plus one such character is 4 units.
			String text = bubbleEditText.getText().toString();
			// Chinese characters count as two
			int len = 0;
			for (int index = 0; index < text.length(); index++) {
				String temp = text.substring(index, index + 1);
				if (temp.matches("[\\u4E00-\\u9FA5]+")) {
					len += 2;
				} else {
					len += 1;
				}
			}	
			// More than 30 units is rejected with a toast before anything is sent to the page.
			if(len>30)
			{
				showBottomToast(getResources().getString(R.string.msg_words_limit));
				return;
			}
			
			String bubbleValue = "";
			int line = 1;
			int lineLen = 0;
			for (int index = 0; index < text.length(); index++) {
				String temp = text.substring(index, index + 1);
				int charLen;
				if (temp.matches("[\\u4E00-\\u9FA5]+")) {
					charLen = 2;
				} else {
					charLen = 1;
				}
				lineLen += charLen;
				if(lineLen>10){
					// The overflowing character starts the new line, so the new line's count
					// starts at that character's own width.
					lineLen=charLen;
					bubbleValue = bubbleValue + "&el&";
					line++;
				}
				char ch = text.charAt(index);
				// escape for the single-quoted JavaScript string
				if(ch == '\'' || ch == '\\'){
					bubbleValue = bubbleValue + "\\";
				}
				bubbleValue = bubbleValue + ch;
			}
			
			if(line>3)
			{
				showBottomToast(getResources().getString(R.string.msg_lines_limit));
				return;
			}
			
			// Only text that passes both checks is sent to the page and kept in bubbleText.
			String url = "javascript:bubbleEdit('"+bubbleValue+"')";
			webView.loadUrl(url);
			bubbleText = bubbleValue;
			break;
		case R.id.relativelayout_edittext:
			if(bubbleEditLayout.getVisibility()==View.VISIBLE)
			{
				bubbleEditLayout.setVisibility(View.INVISIBLE);
				KeyboardUtils.hideSoftInput(bubbleEditLayout);
			}
			break;
		case R.id.relativelayout_settings:
			settingsLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.button_settings_close:
			settingsLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.button_settings_soundswitch:
			if(BasicData.isSoundOn)
			{
				BasicData.isSoundOn = false;
				settingsSoundSwitchButton.setBackgroundResource(R.drawable.bt_settings_soundswitch_off);
			}else{
				BasicData.isSoundOn = true;
				settingsSoundSwitchButton.setBackgroundResource(R.drawable.bt_settings_soundswitch_on);
			}
			// The new state is persisted as BasicData.getSoundSwitch() under "SwitchSoundOn";
			// commit writes synchronously.
			int sound_switch_value =  BasicData.getSoundSwitch();			
			preferencesEditor.putInt("SwitchSoundOn", sound_switch_value);
    		preferencesEditor.commit();
			break;
		case R.id.button_settings_userlearn:
			settingsLayout.setVisibility(View.INVISIBLE); 
			// The guide overlay is looked up and given its hide-on-tap listener each time it is
			// opened from settings.
			userLearnLayout = (RelativeLayout)this.findViewById(R.id.relativelayout_userlearn);
			userLearnLayout.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					userLearnLayout.setVisibility(View.GONE);
				}
				
			});
			userLearnLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns false without writing when external storage is not mounted, and false when any file
	 * step throws. On success the PNG is in FileUtils.cameraDir, registered with the media store
	 * and announced by a media-scan broadcast, and with showHint a toast shows the full path.
	 */
	public boolean saveBitmapToFile(String fileName, boolean showHint) {
		String state = Environment.getExternalStorageState();
		if ( !state.equals(Environment.MEDIA_MOUNTED) )
		{ 
			showBottomToast(MessageResources.getMessage(0, 2));
			return false;
		} 
		// The bitmap is taken from the WebView's drawing cache while it is enabled, and the cache
		// is disabled right after the copy.
		webView.setDrawingCacheEnabled(true);
		int webview_width = webView.getDrawingCache().getWidth();
		int webview_height = webView.getDrawingCache().getHeight();
		Bitmap webviewBm = Bitmap.createBitmap(webView.getDrawingCache(), 0, 0, webview_width, webview_height, null, false);
		webView.setDrawingCacheEnabled(false);
		if(webviewBm==null)
		{
			Log.e(logTag, "webview_bitmap is null.");
		}
		String actual_path = FileUtils.cameraDir;
		try
		{
			// Set before the write so the share callback, which runs only after this method
			// returns true, can build its URI from it.
			savedImagePath=actual_path+"/"+fileName;
			File dir = new File(actual_path);

			if(!dir.exists())  
			{
				Log.d("MagicMirror", "Dir not exist create it " + actual_path);
				dir.mkdirs(); 
				Log.d("MagicMirror", "Make dir success: " + actual_path);
		    }
			File photoFile = new File(actual_path+"/"+fileName);
			photoFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(photoFile); 
			try {
				// The quality argument does not affect PNG output, which is lossless.
				webviewBm.compress(Bitmap.CompressFormat.PNG, 50, fos);
				
				fos.flush(); 
			} finally {
				fos.close();
			}
			// The file is first inserted into the media store, then a scan broadcast is sent with
			// the URI from UriPermissionUtils for the same path.
			FileUtils.insertImageIntoMediaStore(getContentResolver(), actual_path+"/"+fileName);
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);	
			Uri uri = UriPermissionUtils.getUriForFile(EditorActivity.this, new File(actual_path+"/"+fileName));
			scanIntent.setData(uri);
			sendBroadcast(scanIntent);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		if ( showHint ) 
		{
			showBottomToast(getResources().getString(R.string.picture_path)+actual_path+"/"+fileName);
		}
		return true;
	}
	
	/**
	 * One GridView per category in tab order, the pages of the ViewPager; cleared in onDestroy.
	 */
	List<View> gridViews = new ArrayList<View>();
	
	/**
	 * Fills labelIdLists and valueLists with seventeen lists each for the current sex; between
	 * sexes only the hair and cloth lists differ. A list's position is the category number that
	 * app's index fields (hairIndex, hairColorIndex and so on) and the selection arrays use, so
	 * the add order must match those indices. It then resets row sexIndex to defaults, overlays
	 * the saved face in edit mode, and sets currentTab back to 0.
	 */
	public void initData()
	{		
		app = (BasicDataApplication)getApplication();		
		valueLists.clear();
		labelIdLists.clear();
		
		if(sexIndex==0)
		{
			labelIdLists.add(toIntList(app.maleHairIcons));
			labelIdLists.add(toIntList(app.hairColorResIds));
			labelIdLists.add(toIntList(app.faceIcons));
			labelIdLists.add(toIntList(app.faceColorResIds));
			labelIdLists.add(toIntList(app.eyebrowIcons));
			labelIdLists.add(toIntList(app.eyeIcons));			
			labelIdLists.add(toIntList(app.mouthIcons));
			labelIdLists.add(toIntList(app.noseIcons));			
			labelIdLists.add(toIntList(app.featureIcons));
			labelIdLists.add(toIntList(app.glassIcons));
			labelIdLists.add(toIntList(app.maleClothIcons));
			labelIdLists.add(toIntList(app.hatIcons));
			labelIdLists.add(toIntList(app.hobbyIcons));
			labelIdLists.add(toIntList(app.expressIcons));
			labelIdLists.add(toIntList(app.bubbleIcons));
			labelIdLists.add(toIntList(app.backgroundIcons));
			labelIdLists.add(toIntList(app.suitIcons));
			
			valueLists.add(toIntList(app.maleHairIds));
			// The color categories use the same color resource ids as both label and value.
			valueLists.add(toIntList(app.hairColorResIds));
			valueLists.add(toIntList(app.faceIds));
			valueLists.add(toIntList(app.faceColorResIds));
			valueLists.add(toIntList(app.eyebrowIds));
			valueLists.add(toIntList(app.eyeIds));			
			valueLists.add(toIntList(app.mouthIds));
			valueLists.add(toIntList(app.noseIds));			
			valueLists.add(toIntList(app.featureIds));
			valueLists.add(toIntList(app.glassIds));
			valueLists.add(toIntList(app.maleClothIds));
			valueLists.add(toIntList(app.hatIds));
			valueLists.add(toIntList(app.hobbyIds));
			valueLists.add(toIntList(app.expressIds));
			valueLists.add(toIntList(app.bubbleIds));
			valueLists.add(toIntList(app.backgroundIds));			
			valueLists.add(toIntList(app.suitIds));
			
		}else if(sexIndex==1){
			
			labelIdLists.add(toIntList(app.femaleHairIcons));
			labelIdLists.add(toIntList(app.hairColorResIds));
			labelIdLists.add(toIntList(app.faceIcons));
			labelIdLists.add(toIntList(app.faceColorResIds));
			labelIdLists.add(toIntList(app.eyebrowIcons));
			labelIdLists.add(toIntList(app.eyeIcons));			
			labelIdLists.add(toIntList(app.mouthIcons));
			labelIdLists.add(toIntList(app.noseIcons));			
			labelIdLists.add(toIntList(app.featureIcons));
			labelIdLists.add(toIntList(app.glassIcons));
			labelIdLists.add(toIntList(app.femaleClothIcons));
			labelIdLists.add(toIntList(app.hatIcons));
			labelIdLists.add(toIntList(app.hobbyIcons));
			labelIdLists.add(toIntList(app.expressIcons));
			labelIdLists.add(toIntList(app.bubbleIcons));
			labelIdLists.add(toIntList(app.backgroundIcons));
			labelIdLists.add(toIntList(app.suitIcons));
			
			valueLists.add(toIntList(app.femaleHairIds));
			valueLists.add(toIntList(app.hairColorResIds));
			valueLists.add(toIntList(app.faceIds));
			valueLists.add(toIntList(app.faceColorResIds));
			valueLists.add(toIntList(app.eyebrowIds));
			valueLists.add(toIntList(app.eyeIds));			
			valueLists.add(toIntList(app.mouthIds));
			valueLists.add(toIntList(app.noseIds));			
			valueLists.add(toIntList(app.featureIds));
			valueLists.add(toIntList(app.glassIds));
			valueLists.add(toIntList(app.femaleClothIds));
			valueLists.add(toIntList(app.hatIds));
			valueLists.add(toIntList(app.hobbyIds));
			valueLists.add(toIntList(app.expressIds));
			valueLists.add(toIntList(app.bubbleIds));
			valueLists.add(toIntList(app.backgroundIds));			
			valueLists.add(toIntList(app.suitIds));
			
		}
		// Defaults are applied first, so in edit mode the saved face overwrites them, and a failed
		// parse leaves the defaults in place.
		resetSelections();
		  
        if(editMode == 1){
        	JSONObject face;
			try {
				face = new JSONObject(person);
				applyFaceJson(face);
			} catch (JSONException e) {
		 		e.printStackTrace();
			}
        }  
        
        currentTab = 0;  
	} 
	
	/**
	 * Copies the boxed array element by element into a new ArrayList.
	 */
	private List<Integer> toIntList(Integer[] arr)  
	{  
	    List<Integer> list = new ArrayList<Integer>();
	    for(int i=0; i<arr.length;i++)
	    {
	    	list.add(arr[i]);
	    }
	    return list;
	} 
	
	/**
	 * Same order and size as gridViews; grid clicks and the color picker notify the adapter at
	 * currentTab.
	 */
	List<CategoryAdapter> categoryAdapters = new ArrayList<CategoryAdapter>();
	LocalActivityManager localActivityManager = null;  
	TabHost tabHost=null;
	private ViewPager viewPager= null;
	private int sdkVersion = 10;
	/**
	 * Opens the color picker on the current tab's stored color. The stored string's last six
	 * characters are read as hex and made opaque with an alpha of FF: "#1a2b3c" gives 0xFF1A2B3C.
	 */
	void showColorPicker() {
		String c = app.selectedColors[sexIndex][currentTab];
    	c = c.substring(c.length()-6);
    	int pickValue = Integer.parseInt(c,16)|0XFF000000;
		new ColorPickerDialog(this, pickValue, new ColorPickerDialog.ColorPickListener() {
			@Override
			public void onColorPicked(int color) {
				if(currentTab==app.hairColorIndex || currentTab==app.faceColorIndex)
				{					
					Log.e(logTag,"color:"+color+"|hex:"+Integer.toHexString(color));
					// For an opaque color toHexString gives eight digits, and the last six are the
					// RGB part: 0xFF00FF00 gives "ff00ff00", then "00ff00".
					String color_str_eight = Integer.toHexString(color);
					String color_str = color_str_eight.substring(color_str_eight.length()-6);
					if(color_str.length()>6){
						color_str = color_str.substring(color_str.length()-6);
					}
					// Left-pads with zeros so the value sent to the page is always six hex digits.
					while(color_str.length()<6){
						color_str = "0"+color_str;
					}
					String label = getLabel(currentTab);
					String value = "'#"+color_str+"'";				
					String url = "javascript:"+label+"("+value+")";
					webView.loadUrl(url);	
					Log.e(logTag, "sUrl:"+url); 
					// The stored form is "#rrggbb", which matches none of the preset map keys, so
					// getView highlights the "select" cell.
					app.selectedColors[sexIndex][currentTab] = "#"+color_str;
					categoryAdapters.get(currentTab).setCategory(currentTab);
					categoryAdapters.get(currentTab).notifyDataSetChanged(); 
				}				
			}
		}).show();
	}
	
	
	
	
	/**
	 * Tears down in this order: page views are dropped, the WebView is detached from its layout
	 * before being destroyed, the three sound pools are released, and the local activity manager
	 * is told whether the activity is finishing.
	 */
	@Override
	protected void onDestroy() {
    	super.onDestroy();
 
    	gridViews.clear();

		viewPager = null;
    	
    	if(webView!=null)
    	{
    		webViewLayout.removeView(webView);
    		webView.removeAllViews();
    		webView.destroy();
    	}
    	webViewPaused = false;
    	saveSound.release();
    	shareSound.release();
    	shakeSound.release();
    	// The embedded tab activities end with the editor.
    	localActivityManager.dispatchDestroy(isFinishing());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try{
			if(webView!=null){
				// The WebView is paused with the activity, and the flag records it so onResume
				// resumes it only once.
				webView.onPause();
				webViewPaused = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwards the result to PermissionHelper before the default handling.
		PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
			// Resumes only a WebView that onPause actually paused, then clears the flag.
			if(webViewPaused)
			{
				if(webView!=null){
					webView.onResume();
				}			
				webViewPaused = false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 重置选项
	 */
	public void resetSelections()
	{
		// Copies defaults for every category from 0 to app.lastIndex inclusive into row sexIndex
		// only; the two color categories also take their color from defaultColors[0] for that sex.
		for ( int i = 0; i <= app.lastIndex; i++ )
		{
			app.selectedIds[sexIndex][i] = app.defaultIds[sexIndex][i];
			if(( i==app.hairColorIndex || i==app.faceColorIndex ))
			{
				app.selectedColors[sexIndex][i] = app.defaultColors[0][sexIndex][i];				
			}	
		}
		 
	}
	
	/**
	 * 保存头像
	 */
	public void saveFace()
	{
		// Uses the current time in milliseconds for a unique name and asks for the path toast.
		long timestamp = System.currentTimeMillis();
		saveImage(filePrefix+timestamp+".png", true);
	}
	
	private void showBottomToast(String str)
	{
		// Short toast at the bottom center, used for validation and status messages.
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
	
	private void showCenterToast(String str)
	{
		// Long toast at the center, used when the page setup retry fails.
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
	
	private Button saveButton;
	private Button backButton;
	private Button shareButton;
	private Button settingsButton;
	private Button bubbleButton;
	
	private RelativeLayout bgLayout;
	private RelativeLayout webViewLayout;
	private RelativeLayout bubbleEditLayout;

	private RelativeLayout opLayout;
	private Context appContext;

	/**
	 * The call order matters: initParams sets intent values and dp heights before the layout is
	 * inflated, initData needs app and sexIndex, initViews needs the heights, the bitmap cache
	 * must exist before grid adapters draw, and initTabs needs both the lists and the views.
	 */
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {     		
		super.onCreate(savedInstanceState);
		initParams();
		setContentView(R.layout.activity_myoface);
		appContext = this;
		initData();		
		initViews();		
		BitmapCacheLru.initBitmapCache(this.getApplicationContext());
		
		initTabs(savedInstanceState);    
		
		// show the user guide on the first visit
		if(BasicData.isNeverEnterEditorActivity)
		{
			userLearnLayout = (RelativeLayout)this.findViewById(R.id.relativelayout_userlearn);
			userLearnLayout.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {					
					userLearnLayout.setVisibility(View.GONE);					
				}
				
			});
			userLearnLayout.setVisibility(View.VISIBLE);
			// The first-visit flag is cleared in memory and persisted as 0 under
			// "NeverEnteredEditorActivity", so the guide opens automatically only once.
			BasicData.isNeverEnterEditorActivity = false;
			preferencesEditor.putInt("NeverEnteredEditorActivity", 0);
			preferencesEditor.commit();
		}

	}
	
}
