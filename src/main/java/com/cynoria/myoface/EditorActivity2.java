/*
 * Edits a pair of cartoon characters that a local HTML page draws inside a WebView. Each of the
 * two persons has a paged grid of options for every category. A tap on a cell writes the choice
 * into app.currentValueIds or app.currentColors, indexed by genderMode, person and category, and
 * then sends a matching javascript: call to the page. messageHandler runs page setup, saving,
 * sharing and record storage on the main thread. Save and share copy the WebView's drawing into a
 * PNG file once storage permission is granted. onCreate calls initResources, initViews,
 * initOptionLists and initGridViews in that order, because later steps read fields that earlier
 * ones set.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the one click listener for the buttons and overlays wired in initViews. It is also
 * exposed to the page's JavaScript under the name "headEdit2", both in initViews and when message
 * 11 rebuilds the WebView.
 */
@SuppressLint("JavascriptInterface") public class EditorActivity2 extends Activity implements OnClickListener
{
    /**
     * 0 for a new pair and 1 for editing a saved pair whose JSON came with the intent. Because the
     * field is static, an editType that is neither "new" nor "edit" leaves whatever value an
     * earlier instance set.
     */
    private static int editMode=0;
    private static boolean spareFlagA=false;
    private static boolean spareFlagB=false;
    private static boolean spareFlagC=false;
	/**
	 * Start of every saved or shared file name. System.currentTimeMillis() and ".png" follow it,
	 * so two saves in different milliseconds never share a name.
	 */
	private String fileNamePrefix="FaceQ";
    private String logTag = "myoface";
	private RelativeLayout backgroundLayout;
	private RelativeLayout webViewLayout;
	private WebView webView;
	private RelativeLayout editTextLayout;
	private RelativeLayout opLayout;
	private RelativeLayout loadingLayout;
	private ImageView loadingImage;
	private View progressView;
	private EditText bubbleEditText;
	private Button bubbleButton;
	private View settingsLayout;
	private Button settingsCloseButton;
	private Button userLearnButton;
	private Button restoreDefaultsButton;
	private Button soundSwitchButton;
	private RelativeLayout userLearnLayout;
	
	private SoundPool girlSoundPool; //加载效果音频的管理类
	private int girlSoundId; //音频标识
	
	/**
	 * Raw display size in pixels, read once in initResources. screenWidth also sets cursorWidth
	 * and the width of each tab indicator.
	 */
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * The same size converted with pxToDp. Only the height feeds the split of the screen into the
	 * page area and the option area.
	 */
	private int screenWidthDp;
	private int screenHeightDp;
	
	/**
	 * Height in dp kept for the tab strip. initResources subtracts it from the lower area before
	 * it works out the grid cell height.
	 */
	private int tabBarHeight=48;
	/**
	 * topHeight, bottomHeight and gridItemHeight are in dp. They are turned into pixels with
	 * dpToPx at the points where views are sized.
	 */
	private int topHeight;
	private int bottomHeight;
	private int gridItemHeight;
	
    /**
     * Scroll step that scrollTabIntoView posted and that has not run yet. It is kept so that a
     * newer tab selection can cancel it first; the runnable sets this back to null when it runs.
     */
    private Runnable scrollRunnable;
    private HorizontalScrollView scrollView;
    
    private SoundPool saveSoundPool; //加载效果音频的管理类
    private int saveSoundId; //音频标识
    private SoundPool shareSoundPool; //加载效果音频的管理类
    private int shareSoundId; //音频标识
    private SoundPool shakeSoundPool; //加载效果音频的管理类
    private int shakeSoundId; //音频标识
    private SoundPool boySoundPool; //加载效果音频的管理类
    private int boySoundId; //音频标识
    
    /**
     * Application object that holds the shared option tables and the current choices for every
     * mode and person. It stays null until initOptionLists runs, so nothing that reads app may run
     * before that.
     */
    private BasicDataApplication app=null;
    /**
     * True only between onPause and the next onResume. onResume uses it to resume the WebView only
     * after onPause has paused it.
     */
    private boolean webViewPaused=false;
    
    /**
     * Blocks repeated save presses while a save is being queued. isSharing does the same for
     * share; the share case of messageHandler clears it once it has handled message 15.
     */
    private boolean isSaving=false;
    private boolean isSharing=false;
    
    /**
     * Last bubble text accepted for each person, already holding "&el&" line breaks. Both start
     * empty. The grid handlers resend this text when the input bubble is picked again, and whether
     * the other person's text is empty decides if that person's bubble follows.
     */
    private String bubbleTextA="";
    private String bubbleTextB="";
    
    /**
     * Saved person JSON taken from the intent in edit mode and applied by initOptionLists. For a
     * new pair both stay null and are never parsed.
     */
    private String savedPerson1Json=null;
    private String savedPerson2Json=null;    
    
    //首页
    private Button saveButton;
    private Button shareButton;
    private Button backButton;
    private Button settingsButton;
    
    //项目参数
    private int genderMode=0;
    /**
     * Person whose grids are shown, 0 or 1. It picks the pager adapter, the row of app arrays that
     * the color picker changes, the bubble text that btn_qipao sets, and the list GridAdapter
     * compares against.
     */
    private int personIndex=0;//主角为0，配角为1
    /**
     * Category index of the page shown; onPageSelected updates it. The grid click handlers act on
     * this category rather than on the grid they belong to, and the color picker reads it too.
     */
    private int tabIndex=0;
    /**
     * One inner list per category, in tab order. Label ids are the resources drawn in each grid
     * cell. Value ids at the same position are what gets stored in app.currentValueIds and
     * compared to mark the selected cell.
     */
    private List<List<Integer>> primaryLabelIds=new ArrayList<List<Integer>>();
    private List<List<Integer>> primaryValueIds=new ArrayList<List<Integer>>();
    /**
     * primaryAdapters and primaryViews are filled in the same loop in initGridViews, so index i of
     * both lists belongs to category i.
     */
    List<GridAdapter> primaryAdapters=new ArrayList<GridAdapter>();
    List<View> primaryViews=new ArrayList<View>();
    /**
     * Pager adapter over person 0's grids. switchPerson swaps the ViewPager between this adapter
     * and secondaryPagerAdapter.
     */
    ViewListPagerAdapter primaryPagerAdapter=new ViewListPagerAdapter();

    /**
     * Person 1's option lists. In genderModes 1 and 2, initOptionLists points these fields at the
     * same list objects that person 0 uses.
     */
    private List<List<Integer>> secondaryLabelIds=new ArrayList<List<Integer>>();
    private List<List<Integer>> secondaryValueIds=new ArrayList<List<Integer>>();  
    List<GridAdapter> secondaryAdapters=new ArrayList<GridAdapter>();
    List<View> secondaryViews=new ArrayList<View>();
    ViewListPagerAdapter secondaryPagerAdapter=new ViewListPagerAdapter();
    
    /**
     * Hosts the placeholder activity that each tab needs as its content. It is created and given
     * the saved state in initGridViews and told to destroy in onDestroy.
     */
    LocalActivityManager localActivityManager = null;
    TabHost tabHost=null;
    private ViewPager viewPager=null;
    
    int spareIndexA=0;
    int spareIndexB=0;
    /**
     * cursorWidth is both the width of each tab indicator and the width of the scaled cursor
     * image. Moving the cursor by position * cursorWidth therefore lands it on that tab's left
     * edge.
     */
    TabWidget tabWidget;
    ImageView tabCursor;
    int cursorWidth;
    
    //保存/分享图片相关
    String savedImagePath;
    
    /**
     * Preferences file "config", where the sound switch and the first-visit flag are stored. The
     * editor is created once and committed after each change.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    
    private Context activityContext;
    
    private int sdkVersion=10;
    
    /**
     * Created on the main thread, so every case runs there, including messages posted by the
     * WebView client. Codes 1 to 3 show toasts, 7 to 9 change loading views, 10 and 11 drive page
     * setup, 12 and 13 switch person, 14 and 15 save and share, and 16 stores the pair in the
     * record store. Any other code falls through to default and does nothing.
     */
    Handler messageHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Record mode passed to addPairRecord. genderMode 0 gives 3, 1 keeps this default of 4, 2
            // gives 5, and any other value gives 3.
            int saveMode=4;
            switch(msg.what)
            {
                // Codes 1 to 3 each show a short toast at the bottom with the matching string
                // resource.
                case 1:
                    showBottomToast(getResources().getString(R.string.msg_net_connected_false));
                    break;
                case 2:
                    showBottomToast(getResources().getString(R.string.msg_sdcard_false));
                    break;
                case 3:
                    showBottomToast(getResources().getString(R.string.msg_wx_installed_false));
                    break;
                // Codes 7 and 8 show and hide progressView. Code 9 removes the loading cover with
                // GONE, so it takes no space afterwards.
                case 7:
                    progressView.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    progressView.setVisibility(View.INVISIBLE);
                    break;
                case 9:
                    loadingLayout.setVisibility(View.GONE);
                    break;
                case 10:
                {
                    //页面加载完成后初始化两个人物
                    String initUrl="javascript:initTwoPerson("+String.valueOf(buildPersonJson(0))+","
                            +String.valueOf(buildPersonJson(1))+")";
                    Log.e(logTag,"url_init:"+initUrl);
                    webView.loadUrl(initUrl);
                    Message hideMsg=messageHandler.obtainMessage();
                    hideMsg.what=9;
                    // The loading cover is hidden only after the init script has been queued, and
                    // then after a further BasicData.mLoadingTimeDouble.
                    messageHandler.sendMessageDelayed(hideMsg,BasicData.mLoadingTimeDouble);
                    break;
                }
                // Repeats the WebView setup from initViews after the delayed retry. If it fails a
                // second time, only msg_open_fault is shown and no further retry is scheduled.
                case 11:
                    //重新初始化WebView
                    try
                    {
                        webView=(WebView)findViewById(R.id.webview);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setHorizontalScrollBarEnabled(false);
                        webView.setVerticalScrollBarEnabled(false);
                        webView.setWebChromeClient(new WebChromeClient());
                        webView.setWebViewClient(new WebViewClient()
                        {
                            @Override
                            public void onPageFinished(WebView view, String url)
                            {
                                super.onPageFinished(view, url);
                                // Same handoff as in initViews: every finished load queues message
                                // 10, which sends both persons to the page and later hides the
                                // loading cover.
                                Message finishedMsg=messageHandler.obtainMessage();
                                finishedMsg.what=10;
                                messageHandler.sendMessage(finishedMsg);
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon)
                            {
                                super.onPageStarted(view, url, favicon);
                            }

                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                            {
                            }
                        });
                        // Registers the same two bridge objects that initViews registers, so the
                        // rebuilt page can reach both names.
                        webView.addJavascriptInterface(EditorActivity2.this,"headEdit2");
                        webView.addJavascriptInterface(new JavaScriptObject(EditorActivity2.this,messageHandler),"myjsobj");
                        webView.loadUrl("file:///android_asset/headEdit2.html");
                        webView.reload();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        showCenterToast(getResources().getString(R.string.msg_open_fault));
                    }
                    break;
                // Codes 12 and 13 switch the shown grids to person 0 or person 1. switchPerson
                // ignores a request for the person already shown.
                case 12:
                    switchPerson(0);
                    break;
                case 13:
                    switchPerson(1);
                    break;
                // The save sound plays as soon as the save is requested, whether or not permission
                // is granted and the file is written.
                case 14:
                    saveImageWithDefaultName();
                    if(BasicData.isSoundOn)
                    {
                        saveSoundPool.play(saveSoundId,1.0f,1.0f,0,0,1.0f);
                    }
                    break;
                // Shares a fresh screenshot. The file is written under a new time-based name
                // without a path toast, and the chooser opens only after a successful write.
                // isSharing is cleared in finally as soon as the request has been made, not when
                // the chooser closes.
                case 15:
                    try
                    {
                        long sysCurrTime=System.currentTimeMillis();
                        String shareFileName=fileNamePrefix+sysCurrTime+".png";
                        saveScreenshotWithCallback(shareFileName,false,new SaveCallback()
                        {
                            @Override
                            public void onSaveComplete()
                            {
                                Uri uri=UriPermissionUtils.getUriForFile(EditorActivity2.this,new File(savedImagePath));
                                Log.d("share","uri:"+uri);
                                Intent shareIntent=new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
                                shareIntent.setType("image/*");
                                startActivity(Intent.createChooser(shareIntent,"\u5206\u4eab\u5230"));
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        isSharing=false;
                    }
                    break;
                // Stores both persons as JSON in the app's record store, passing the saveMode
                // worked out above for both slots. Any failure, such as a null person JSON
                // reaching toString, is only printed.
                case 16:
                    //保存人物数据
                    try
                    {
                        JSONObject person1=buildPersonJson(0);
                        JSONObject person2=buildPersonJson(1);
                        if(genderMode==0)
                        {
                            saveMode=3;
                        }
                        else if(genderMode!=1)
                        {
                            if(genderMode==2)
                            {
                                saveMode=5;
                            }
                            else
                            {
                                saveMode=3;
                            }
                        }
                        Log.e(logTag,saveMode+"|"+saveMode+"|"+person1.toString()+"|"+person2.toString());
                        app.getRecordStore().addPairRecord(saveMode,saveMode,person1,person2);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
	/**
	 * Rounds to the nearest pixel. At density 1.5, 45 dp gives 67.5 + 0.5 = 68.0, which is cast to
	 * 68.
	 */
	public static int dpToPx(Context context, float dp)
	{
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * Returns the page function name for a category from app.jsFunctionNameIds. For person 1 it
	 * appends "B", except for the bubble and background categories, which keep the bare name. Any
	 * pid other than 1 also gets the bare name. The color picker uses this to call the function
	 * for the tab shown.
	 */
	private String getOptionLabel(int pid,int optId)
	{
		String label="";
		label=getResources().getString(app.jsFunctionNameIds[optId]);
		
		if(pid==0)
		{
			//不需处理
		}
		else if(pid==1)
		{
			if( optId==app.bubbleIndex || optId==app.backgroundIndex)
			{
				//气泡与背景需要特殊处理
			}
			else
			{
				label+="B";
			}
		}
		
		return label;
	}
	
	/**
	 * Builds "function(value)" for one option of one person. valueId is a position in that
	 * person's option list for optId and must be below that list's size, or the get throws. Person
	 * 1 gets "B" on the name except for bubble and background. Colors go as a quoted string, and
	 * the first two bubble positions use fixed names and values. Callers in the suit and
	 * expression code pass positions found in the index maps, not stored ids.
	 */
	private String buildJsCall(int pid,int optId,int valueId)
	{
		String funcName="";
		String value="";
		
		if(pid==0)
		{
			funcName=getResources().getString(app.jsFunctionNameIds[optId]);
			
			//气泡与背景需要特殊处理
			if(optId==app.bubbleIndex )
			{
				// Bubble positions 0 and 1 call fixed functions instead of the resource name.
				// Position 0 clears the bubble and position 1 changes it, with the value 0 or 1
				// for person 0.
				if(valueId==0)
				{
					funcName="cleanBubbl2eTextA";
				}
				else if(valueId==1)
				{
					funcName="bubbl2eChangeA";
				}
			}
			
			// By default the value is the stored value id at this position. For example, position
			// 2 holding 30 gives "30".
			value=""+String.valueOf(primaryValueIds.get(optId).get(valueId));
			//头发和腮红颜色需要拼接‘“+..”’
			if(optId==app.hairColorIndex || optId==app.blushColorIndex)
			{
				// Drops the first three characters of the color's label string and quotes the rest
				// behind '#'. A label string "#ff1a2b3c" becomes '#1a2b3c'.
				value="'#"+getResources().getString(primaryLabelIds.get(optId).get(valueId)).substring(3)+"'";
			}
			else if(optId==app.bubbleIndex )
			{
				if(valueId==0)
				{
					value="0";
				}
				else if(valueId==1)
				{
					value="1";
				}
			}
		}
		else
		{
			// Person 1 starts from the same name resource. The suffix rule below leaves the bubble
			// and background names shared.
			funcName=getResources().getString(app.jsFunctionNameIds[optId]);
			
			if(optId==app.bubbleIndex )
			{
				//气泡与背景需要特殊处理
				if(valueId==0)
				{
					funcName="cleanBubbl2eTextB";
				}
				else if(valueId==1)
				{
					funcName="bubbl2eChangeB";
				}
			}
			else if(optId==app.backgroundIndex)
			{
				//不作处理
			}
			else
			{
				funcName+="B";
			}
			
			value=""+String.valueOf(secondaryValueIds.get(optId).get(valueId));
			//头发和腮红颜色需要拼接‘“+..”’
			if(optId==app.hairColorIndex || optId==app.blushColorIndex)
			{
				value="'#"+getResources().getString(secondaryLabelIds.get(optId).get(valueId)).substring(3)+"'";
			}
			else if(optId==app.bubbleIndex )
			{
				// Person 1 uses the same two bubble positions, but position 1 sends the value 2
				// where person 0 sends 1.
				if(valueId==0)
				{
					value="0";
				}
				else if(valueId==1)
				{
					value="2";
				}
			}
		}
		
		// Example: person 1, a non-shared category whose name resource reads f, position 2 holding
		// 30, gives "fB(30)".
		return funcName+"("+value+")";
	}
	
	/**
	 * Copies the boxed elements in order into a new ArrayList, nulls included, so later changes to
	 * the list leave app's array untouched.
	 */
	private List<Integer> toList(Integer[] Ids)
	{
		List<Integer> idList=new ArrayList<Integer>();
		for(int i=0;i<Ids.length;i++)
		{
			idList.add(Ids[i]);
		}
		return idList;
	}
	
	/**
	 * Puts the other person's pages into the pager and reopens the same category tab. Asking for
	 * the person already shown, or for any value other than 0 or 1, changes nothing.
	 */
	private void switchPerson(int targetPid)
	{
		//同时切换到相同的选项卡
		if(personIndex==0&&targetPid==1)
		{
			personIndex=1;
			viewPager.setAdapter(secondaryPagerAdapter);
			viewPager.setCurrentItem(tabIndex);
		}
		else if(personIndex==1&&targetPid==0)
		{
			personIndex=0;
			viewPager.setAdapter(primaryPagerAdapter);
			viewPager.setCurrentItem(tabIndex);
		}
	}
	
	/**
	 * Short toast at the bottom center, used for the text limits, storage errors and the saved
	 * path.
	 */
	private void showBottomToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}	
	
	//转义反斜杠和单引号，避免破坏JS语句
	private String escapeJsText(String text)
	{
		// Backslashes are doubled before quotes are escaped; the other order would also double the
		// backslash put in front of each quote. Example: it's becomes it\'s, and a\b becomes a\\b.
		return text.replace("\\","\\\\").replace("'","\\'");
	}
	
	/**
	 * Returns 0 or 1 per person. genderMode 0 gives 0 for person 0 and 1 for person 1, genderMode
	 * 1 gives 1 for both, and any other mode, such as 2, gives 0 for both. The suit handlers use
	 * it to choose between the boy and the girl cloth map.
	 */
	private int getSexualId(int gMode,int pid)
	{
		int sexId=0;
		if(gMode==0)
		{
			if(pid!=0)
			{
				sexId=1;
			}
		}
		else if(gMode==1)
		{
			sexId=1;
		}
		
		return sexId;
	}
	
	/**
	 * Rounds to the nearest dp. 1080 px at density 3.0 gives 360 + 0.5, which is cast to 360.
	 */
	public static int pxToDp(Context context, float px)
	{
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * Reads the given person's current ids and colors for the active genderMode from app. It
	 * builds one object per part, each with an id and zero x and y, plus the sexual entry and a
	 * background that holds only an id. The parameter hides the personIndex field, so the person
	 * shown does not matter. Any exception makes it return null, and values other than 0 or 1 give
	 * an empty object.
	 */
	private JSONObject buildPersonJson(int personIndex)
	{
		JSONObject person=new JSONObject();
		JSONObject sexual;
		JSONObject hair;
		JSONObject face;
		JSONObject bubble;
		JSONObject background;
		JSONObject eyebrow;
		JSONObject eye;
		JSONObject mouth;
		JSONObject nose;
		JSONObject express;
		JSONObject hobby;
		JSONObject hat;
		JSONObject glass;
		JSONObject cloth;
		JSONObject feature;
		int tmpId;
		
		
		try
		{
			if(personIndex==0)
			{
				sexual=new JSONObject();
				// Stores the complement of getSexualId. In genderMode 0, person 0 gets 1 - 0 = 1
				// and person 1 gets 1 - 1 = 0.
				sexual.put("id",1-getSexualId(genderMode,personIndex));
				
				hair=new JSONObject();
				hair.put("id",app.currentValueIds[genderMode][personIndex][app.hairIndex]);
				hair.put("color",app.currentColors[genderMode][personIndex][app.hairColorIndex]);
				hair.put("x",0);
				hair.put("y",0);
				
				face=new JSONObject();
				face.put("id",app.currentValueIds[genderMode][personIndex][app.faceIndex]);
				face.put("color",app.currentColors[genderMode][personIndex][app.blushColorIndex]);
				face.put("x",0);
				face.put("y",0);
				
				mouth=new JSONObject();
				mouth.put("id",app.currentValueIds[genderMode][personIndex][app.mouthIndex]);
				mouth.put("x",0);
				mouth.put("y",0);
				
				eye=new JSONObject();
				eye.put("id",app.currentValueIds[genderMode][personIndex][app.eyeIndex]);
				eye.put("x",0);
				eye.put("y",0);
				
				eyebrow=new JSONObject();
				eyebrow.put("id",app.currentValueIds[genderMode][personIndex][app.eyebrowIndex]);
				eyebrow.put("x",0);
				eyebrow.put("y",0);
				
				hat=new JSONObject();
				hat.put("id",app.currentValueIds[genderMode][personIndex][app.hatIndex]);
				hat.put("x",0);
				hat.put("y",0);
				
				hobby=new JSONObject();
				hobby.put("id",app.currentValueIds[genderMode][personIndex][app.hobbyIndex]);
				hobby.put("x",0);
				hobby.put("y",0);
				
				cloth=new JSONObject();
				cloth.put("id",app.currentValueIds[genderMode][personIndex][app.clothIndex]);
				cloth.put("x",0);
				cloth.put("y",0);
				
				bubble=new JSONObject();
				// A stored bubble of -1, the text-input bubble, is replaced by a fixed id chosen
				// by genderMode. A mode other than 0, 1 or 2 keeps -1.
				tmpId=app.currentValueIds[genderMode][personIndex][app.bubbleIndex];
				if (tmpId == -1) {
					if (genderMode == 0) {
						tmpId = 50024;
					}
					if (genderMode == 1) {
						tmpId = 50026;
					}
					if (genderMode == 2) {
						tmpId = 50025;
					}
				}
				bubble.put("id",tmpId);
				bubble.put("x",0);
				bubble.put("y",0);
				
				feature=new JSONObject();
				feature.put("id",app.currentValueIds[genderMode][personIndex][app.featureIndex]);
				feature.put("x",0);
				feature.put("y",0);
				
				glass=new JSONObject();
				glass.put("id",app.currentValueIds[genderMode][personIndex][app.glassIndex]);
				glass.put("x",0);
				glass.put("y",0);
				
				express=new JSONObject();
				express.put("id",app.currentValueIds[genderMode][personIndex][app.expressIndex]);
				express.put("x",0);
				express.put("y",0);
				
				nose=new JSONObject();
				nose.put("id",app.currentValueIds[genderMode][personIndex][app.noseIndex]);
				nose.put("x",0);
				nose.put("y",0);
				
				background=new JSONObject();
				// Background carries only an id. The grid handlers write this category for both
				// persons, so both objects normally hold the same id.
				background.put("id",app.currentValueIds[genderMode][personIndex][app.backgroundIndex]);
				
				person.put("sexual",sexual);
				person.put("hair",hair);
				person.put("face",face);
				person.put("mouth",mouth);
				person.put("eye",eye);
				person.put("eyebrow",eyebrow);
				person.put("hat",hat);
				person.put("hobby",hobby);
				person.put("cloth",cloth);
				person.put("feature",feature);
				person.put("glass",glass);
				person.put("express",express);
				person.put("nose",nose);
				
				if(personIndex==0)
				{
					person.put("background",background);
				}
				// Saved under "bdBubble", the same key that applyPersonJson reads back.
				person.put("bdBubble",bubble);
			}
			else if(personIndex==1)
			{
				// Mirrors the person 0 branch for person 1, with the same bubble fallback, and
				// adds the background without any condition.
				sexual=new JSONObject();
				sexual.put("id",1-getSexualId(genderMode,personIndex));
				
				hair=new JSONObject();
				hair.put("id",app.currentValueIds[genderMode][personIndex][app.hairIndex]);
				hair.put("color",app.currentColors[genderMode][personIndex][app.hairColorIndex]);
				hair.put("x",0);
				hair.put("y",0);
				
				face=new JSONObject();
				face.put("id",app.currentValueIds[genderMode][personIndex][app.faceIndex]);
				face.put("color",app.currentColors[genderMode][personIndex][app.blushColorIndex]);
				face.put("x",0);
				face.put("y",0);
				
				mouth=new JSONObject();
				mouth.put("id",app.currentValueIds[genderMode][personIndex][app.mouthIndex]);
				mouth.put("x",0);
				mouth.put("y",0);
				
				eye=new JSONObject();
				eye.put("id",app.currentValueIds[genderMode][personIndex][app.eyeIndex]);
				eye.put("x",0);
				eye.put("y",0);
				
				eyebrow=new JSONObject();
				eyebrow.put("id",app.currentValueIds[genderMode][personIndex][app.eyebrowIndex]);
				eyebrow.put("x",0);
				eyebrow.put("y",0);
				
				hat=new JSONObject();
				hat.put("id",app.currentValueIds[genderMode][personIndex][app.hatIndex]);
				hat.put("x",0);
				hat.put("y",0);
				
				hobby=new JSONObject();
				hobby.put("id",app.currentValueIds[genderMode][personIndex][app.hobbyIndex]);
				hobby.put("x",0);
				hobby.put("y",0);
				
				cloth=new JSONObject();
				cloth.put("id",app.currentValueIds[genderMode][personIndex][app.clothIndex]);
				cloth.put("x",0);
				cloth.put("y",0);
				
				feature=new JSONObject();
				feature.put("id",app.currentValueIds[genderMode][personIndex][app.featureIndex]);
				feature.put("x",0);
				feature.put("y",0);
				
				bubble=new JSONObject();
				tmpId = app.currentValueIds[genderMode][personIndex][app.bubbleIndex];
				if (tmpId == -1) {
					if (genderMode == 0) {
						tmpId = 50024;
					}
					if (genderMode == 1) {
						tmpId = 50026;
					}
					if (genderMode == 2) {
						tmpId = 50025;
					}
				}
				bubble.put("id",tmpId);
				bubble.put("x",0);
				bubble.put("y",0);
				
				glass=new JSONObject();
				glass.put("id",app.currentValueIds[genderMode][personIndex][app.glassIndex]);
				glass.put("x",0);
				glass.put("y",0);
				
				express=new JSONObject();
				express.put("id",app.currentValueIds[genderMode][personIndex][app.expressIndex]);
				express.put("x",0);
				express.put("y",0);
				
				nose=new JSONObject();
				nose.put("id",app.currentValueIds[genderMode][personIndex][app.noseIndex]);
				nose.put("x",0);
				nose.put("y",0);
				
				background=new JSONObject();
				background.put("id",app.currentValueIds[genderMode][personIndex][app.backgroundIndex]);
				
				person.put("sexual",sexual);
				person.put("hair",hair);
				person.put("face",face);
				person.put("mouth",mouth);
				person.put("eye",eye);
				person.put("eyebrow",eyebrow);
				person.put("hat",hat);
				person.put("hobby",hobby);
				person.put("cloth",cloth);
				person.put("feature",feature);
				person.put("glass",glass);
				person.put("express",express);
				person.put("nose",nose);
				person.put("background",background);
				person.put("bdBubble",bubble);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return person;
	}
	
	/**
	 * Long toast in the center of the screen, used when the WebView cannot be set up again.
	 */
	private void showCenterToast(String msg)
	{
		Toast toast=Toast.makeText(this,msg,Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Centers the tab at index x in the horizontal scroll strip. A scroll still waiting is removed
	 * first, so quick page changes scroll only to the last tab. Posting delays the measurement of
	 * the tab until the strip's queue runs it.
	 */
	private void scrollTabIntoView(final int x)
	{
		final View tab = tabWidget.getChildAt(x);
	    if (scrollRunnable != null)
	    {
	        scrollView.removeCallbacks(scrollRunnable);
	    }
	    scrollRunnable = new Runnable()
	    {
	        public void run()
	        {
	            // Example: a tab whose left edge is at 600, in a strip 1080 wide, with a tab width
	            // of 234, gives 600 - (1080 - 234) / 2 = 177.
	            int scrollPos = tab.getLeft() - (scrollView.getWidth() - tab.getWidth()) / 2;
	            scrollView.smoothScrollTo(scrollPos, 0);
	            scrollRunnable = null;
	        }
	    };
	    scrollView.post(scrollRunnable);
	}
	
	/**
	 * Loads the preferences, sound pools and screen sizes, then reads the intent extras. The
	 * extras bundle and its "dmode" and "editType" strings must be present, or this throws. An
	 * unknown dmode leaves genderMode at 0.
	 */
	public void initResources()
	{
        preferences=getSharedPreferences("config",MODE_PRIVATE);
        preferencesEditor=preferences.edit();

        // Build.VERSION.SDK holds the API level as a string; it is parsed here into an int.
        sdkVersion=Integer.parseInt(Build.VERSION.SDK);        
        
        // Each pool allows 10 streams on the system stream. load returns at once with the id later
        // passed to play, while the sound decodes in the background.
        saveSoundPool=new SoundPool(10,AudioManager.STREAM_SYSTEM,5);
        saveSoundId=saveSoundPool.load(this,R.raw.save_succeed,1);
        
        shareSoundPool=new SoundPool(10,AudioManager.STREAM_SYSTEM,5);
        shareSoundId=shareSoundPool.load(this,R.raw.share_succeed,1);
        
        shakeSoundPool=new SoundPool(10,AudioManager.STREAM_SYSTEM,5);
        shakeSoundId=shakeSoundPool.load(this,R.raw.shake,1);
        
        boySoundPool=new SoundPool(10,AudioManager.STREAM_SYSTEM,5);
        boySoundId=boySoundPool.load(this,R.raw.boy,1);
        
        girlSoundPool=new SoundPool(10,AudioManager.STREAM_SYSTEM,5);
        girlSoundId=girlSoundPool.load(this,R.raw.girl,1);		
		
		// 获取屏幕显示信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
		
		screenWidthDp=pxToDp(this,screenWidth);
		screenHeightDp=pxToDp(this,screenHeight);
		
		//屏幕划分：上半部分为官方效果屏幕，下半部分为操作区
		topHeight=screenHeightDp/2;
		// Split in dp. At a height of 640 dp, topHeight is 320 and bottomHeight is 640 - 48 - 320
		// = 272, so gridItemHeight is (272 - 44) * 2 / 5 = 91 after integer division.
		bottomHeight=screenHeightDp-tabBarHeight-topHeight;
		
		//编辑区的选项项目高度：(操作区高度-命令组高度44)*2/5
		gridItemHeight=(bottomHeight-44)*2/5;
		
		//解析bundle
		Bundle bundle=this.getIntent().getExtras();
		String dmode=bundle.getString("dmode");
		String editType=bundle.getString("editType");
		
		if (dmode.equals("0"))
		{
			genderMode=0;
		}
		else if (dmode.equals("1"))
		{
			genderMode=1;
		}
		else if (dmode.equals("2"))
		{
			genderMode=2;
		}
		
		if(editType.equals("new"))
		{
			editMode=0;
		}
		else if(editType.equals("edit"))
		{
			editMode=1;
            // Only edit mode keeps the saved JSON strings. getString returns null for a missing
            // extra.
            savedPerson1Json=bundle.getString("person1");
            savedPerson2Json=bundle.getString("person2");
		}
	}
	
	/**
	 * Builds a person 0 and a person 1 GridView for each category, in the same order as the option
	 * lists. It then sets up the tab strip, the cursor and the pager. It needs app, the filled
	 * option lists and the inflated layout, so it runs after initOptionLists and initViews.
	 */
	public void initGridViews(Bundle savedInstanceState)
	{
		for(int i=0;i<primaryLabelIds.size();i++)
		{
			//初始化主角的视图
			final GridView gridView=new GridView(this);
			// With a column width of 0 and stretch mode, the three columns share the width that is
			// left after the 1 px gaps.
			gridView.setNumColumns(3);
			gridView.setHorizontalSpacing(1);
			gridView.setVerticalSpacing(1);
			gridView.setColumnWidth(0);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			GridAdapter adapter=null;
			// The adapter shows the label ids of category i and marks the selected cell from app's
			// current values.
			adapter=new GridAdapter(this,primaryLabelIds.get(i));
			adapter.setGridType(0);
			adapter.setCategoryIndex(i);
			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.grid_view_item_selector_xml);
			// Acts on tabIndex rather than on i. This relies on tabIndex matching the page shown,
			// which onPageSelected keeps up to date.
			gridView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Positions outside the current category's option list are ignored.
					if(position>=0&&position<primaryLabelIds.get(tabIndex).size())
					{
                        // A suit swaps four parts at once. Going from no suit to a suit first
                        // saves person 0's cloth, background, hobby and hat in savedSuitParts[0];
                        // going back to suit 0 restores them. Example: 0 to 3 saves and applies
                        // suit 3, 3 to 5 applies suit 5 without saving, and 5 to 0 restores the
                        // four saved parts.
                        if(tabIndex==app.suitIndex)
                        {
                            int oldSuit=app.currentValueIds[genderMode][personIndex][tabIndex];
                            int newSuit=app.suitValueIds[position];

                            app.currentValueIds[genderMode][personIndex][tabIndex]=newSuit;
                            
                            //先记录之前的值
                            if(newSuit!=0)
                            {
                                if(oldSuit==0)
                                {
                                    app.savedSuitParts[0][0]=app.currentValueIds[genderMode][0][app.clothIndex];//服装
                                    app.savedSuitParts[0][1]=app.currentValueIds[genderMode][0][app.backgroundIndex];//背景
                                    app.savedSuitParts[0][2]=app.currentValueIds[genderMode][0][app.hobbyIndex];//爱好
                                    app.savedSuitParts[0][3]=app.currentValueIds[genderMode][0][app.hatIndex];//帽子
                                }
                                
                                app.currentValueIds[genderMode][0][app.clothIndex]=app.suitParts[position][0];//服装
                                app.currentValueIds[genderMode][0][app.backgroundIndex]=app.suitParts[position][1];//背景
                                app.currentValueIds[genderMode][0][app.hobbyIndex]=app.suitParts[position][2];//爱好
                                app.currentValueIds[genderMode][0][app.hatIndex]=app.suitParts[position][3];//帽子
                            }
                            else
                            {
                                // Choosing suit 0 when no suit was set leaves the four parts as
                                // they are.
                                if(newSuit==0&&oldSuit!=0)
                                {
                                    app.currentValueIds[genderMode][0][app.clothIndex]=app.savedSuitParts[0][0];//服装
                                    app.currentValueIds[genderMode][0][app.backgroundIndex]=app.savedSuitParts[0][1];//背景
                                    app.currentValueIds[genderMode][0][app.hobbyIndex]=app.savedSuitParts[0][2];//爱好
                                    app.currentValueIds[genderMode][0][app.hatIndex]=app.savedSuitParts[0][3];//帽子
                                }
                            }
                            
                            //服装
                            int dressId=app.currentValueIds[genderMode][0][app.clothIndex];
                            String jsFunc;
                            // The stored cloth id is mapped to a position in the boy or girl cloth
                            // list, chosen by getSexualId, before the call is built. An id missing
                            // from the map sends nothing.
                            if(getSexualId(genderMode,0)==0)
                            {
                                if(app.getBoyClothIndexMap().containsKey(dressId))
                                {
                                    int newDressId=app.getBoyClothIndexMap().get(dressId);
                                    jsFunc=buildJsCall(0,app.clothIndex,newDressId);
                                    String url="javascript:"+jsFunc;
                                    webView.loadUrl(url);
                                }
                            }
                            else if(getSexualId(genderMode,0)==1)
                            {
                                if(app.getGirlClothIndexMap().containsKey(dressId))
                                {
                                    int newDressId=app.getGirlClothIndexMap().get(dressId);
                                    jsFunc=buildJsCall(0,app.clothIndex,newDressId);
                                    String url="javascript:"+jsFunc;
                                    webView.loadUrl(url);
                                }
                            }
                            
                            //背景
                            int bgId=app.currentValueIds[genderMode][0][app.backgroundIndex];
                            // Background, hobby and hat use the same lookup through their own
                            // maps. The background call uses the bare name, which both persons
                            // share.
                            if(app.getBackgroundIndexMap().containsKey(bgId))
                            {
                                int newBgId=app.getBackgroundIndexMap().get(bgId);
                                jsFunc=buildJsCall(0,app.backgroundIndex,newBgId);
                                String url="javascript:"+jsFunc;
                                webView.loadUrl(url);
                            }
                            
                            //爱好
                            int hobbyId=app.currentValueIds[genderMode][0][app.hobbyIndex];
                            if(app.getHobbyIndexMap().containsKey(hobbyId))
                            {
                                int newHobbyId=app.getHobbyIndexMap().get(hobbyId);
                                jsFunc=buildJsCall(0,app.hobbyIndex,newHobbyId);
                                String url="javascript:"+jsFunc;
                                webView.loadUrl(url);
                            }
                            
                            //帽子
                            int hatId=app.currentValueIds[genderMode][0][app.hatIndex];
                            if(app.getHatIndexMap().containsKey(hatId))
                            {
                                int newHatId=app.getHatIndexMap().get(hatId);
                                jsFunc=buildJsCall(0,app.hatIndex,newHatId);
                                String url="javascript:"+jsFunc;
                                webView.loadUrl(url);
                            }
                            
                            // Returns after the refresh, so the generic store and JS call below
                            // never run for the suit category.
                            primaryAdapters.get(tabIndex).notifyDataSetChanged();
                            
                            return;
                        }
						//处理头发和腮红颜色选项
						if(tabIndex==app.hairColorIndex)
						{
							// The "select" cell opens the color picker and stores nothing here.
							// The picker stores the color once one is chosen.
							if(app.hairColorValues[position].equals("select"))
							{
								//采用取色器
								showColorPicker();
								return;
							}
							// Colors are stored as strings in app.currentColors, not as value ids.
							app.currentColors[genderMode][0][tabIndex]=app.hairColorValues[position];
						}
						else if(tabIndex==app.blushColorIndex)
						{
							if(app.blushColorValues[position].equals("select"))
							{
								//采用取色器
								showColorPicker();
								return;
							}
							app.currentColors[genderMode][0][tabIndex]=app.blushColorValues[position];
						}
						else
						{
							app.currentValueIds[genderMode][0][tabIndex]=primaryValueIds.get(tabIndex).get(position);
						}
						
						// Background is written for both persons, so both persons' JSON holds the
						// same id.
						if(tabIndex==app.backgroundIndex)
						{
							//背景需要2人同步变化
							app.currentValueIds[genderMode][0][tabIndex]=primaryValueIds.get(tabIndex).get(position);
							app.currentValueIds[genderMode][1][tabIndex]=primaryValueIds.get(tabIndex).get(position);
						}
						
						//气泡文字展开
						if(tabIndex==app.bubbleIndex)
						{
							//处理已选“请输入...”
							int bubbleValueId=primaryValueIds.get(tabIndex).get(position);
							// Picking the input bubble for person 0 sets person 1 to -1 as well
							// when person 1 already has text, and otherwise to 0.
							if(bubbleValueId==-1)
							{
								if(bubbleTextB=="")
								{
									app.currentValueIds[genderMode][1][tabIndex]=0;
								}
								else
								{
									app.currentValueIds[genderMode][1][tabIndex]=-1;					
								}
							}
							
							// Any other bubble is applied to both persons at once.
							if(bubbleValueId!=-1)
							{
								//其余正常选择气泡
								app.currentValueIds[genderMode][0][tabIndex]=bubbleValueId;
								app.currentValueIds[genderMode][1][tabIndex]=bubbleValueId;
							}
						}
						
						primaryAdapters.get(tabIndex).notifyDataSetChanged();						
						
						//修改五官时重置表情
						if(tabIndex==app.eyeIndex || tabIndex==app.eyebrowIndex || tabIndex==app.mouthIndex || tabIndex==app.noseIndex)
						{
							app.currentValueIds[genderMode][0][app.expressIndex]=0;
							if(app.getExpressIndexMap().containsKey(0))
							{
								int newExpressId=app.getExpressIndexMap().get(0);
								String jsFunc=buildJsCall(0,app.expressIndex,newExpressId);
								String url="javascript:"+jsFunc;
								webView.loadUrl(url);
							}
						}
						
						// The input bubble opens the text box with empty text and shows the soft
						// keyboard. Any other bubble hides both.
						if(tabIndex==app.bubbleIndex)
						{
							int bubbleValueId=primaryValueIds.get(tabIndex).get(position);
							if(bubbleValueId==-1)
							{
								editTextLayout.setVisibility(View.VISIBLE);
								bubbleEditText.setFocusable(true);
								bubbleEditText.setFocusableInTouchMode(true);
								bubbleEditText.requestFocus();
								bubbleEditText.setText("");
								KeyboardUtils.showSoftInput(bubbleEditText);
							}
							else
							{
								editTextLayout.setVisibility(View.INVISIBLE);
								KeyboardUtils.hideSoftInput(editTextLayout);
							}
						}
						
						// Sends the clicked position of this category to the page. For the color
						// categories, buildJsCall takes the color from the label resource.
						String sUrl="javascript:"+buildJsCall(0,tabIndex,position);
						webView.loadUrl(sUrl);
						Log.e(logTag,"url:"+sUrl);
						if(tabIndex==app.bubbleIndex)
						{
							// After the input bubble is picked, person 0's stored text is sent
							// again. If person 1 has text, person 1's input bubble and text are
							// sent too, so both sides match.
							if(primaryValueIds.get(tabIndex).get(position)==-1)
							{
								sUrl="javascript:bubbl2eEditA('"+escapeJsText(bubbleTextA)+"')";
								webView.loadUrl(sUrl);
								Log.e(logTag,"url:"+sUrl);
								
								//左右人物同步
								if(bubbleTextB!="")
								{
									sUrl="javascript:"+buildJsCall(1,tabIndex,position);
									webView.loadUrl(sUrl);
									Log.e(logTag,"url:"+sUrl);
									sUrl="javascript:bubbl2eEditB('"+escapeJsText(bubbleTextB)+"')";
									webView.loadUrl(sUrl);
									Log.e(logTag,"url:"+sUrl);
								}
							}
						}
					}
				}
			});
			gridView.setVerticalScrollBarEnabled(true);
			gridView.setBackgroundResource(R.color.gridview_background_blue);
			primaryViews.add(gridView);
			primaryAdapters.add(adapter);
            
            
            //初始化配角的视图
			final GridView gridView2=new GridView(this);
			gridView2.setNumColumns(3);
			gridView2.setHorizontalSpacing(1);
			gridView2.setVerticalSpacing(1);
			gridView2.setColumnWidth(0);
			gridView2.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			GridAdapter adapter2=null;
			adapter2=new GridAdapter(this,secondaryLabelIds.get(i));
			adapter2.setGridType(1);
			adapter2.setCategoryIndex(i);
			gridView2.setAdapter(adapter2);
			gridView2.setSelector(R.drawable.grid_view_item_selector_xml);
			gridView2.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if(position>=0&&position<secondaryLabelIds.get(tabIndex).size())
					{
                        // Same suit swap as for person 0, using savedSuitParts[1]. This branch
                        // sends calls for cloth, hobby and hat.
                        if(tabIndex==app.suitIndex)
                        {
                            int oldSuit=app.currentValueIds[genderMode][1][tabIndex];
                            int newSuit=app.suitValueIds[position];

                            app.currentValueIds[genderMode][1][tabIndex]=newSuit;
                            
                            if(newSuit!=0)
                            {
                                //先记录之前的值
                                if(oldSuit==0)
                                {
                                    app.savedSuitParts[1][0]=app.currentValueIds[genderMode][1][app.clothIndex];//服装
                                    app.savedSuitParts[1][1]=app.currentValueIds[genderMode][1][app.backgroundIndex];//背景
                                    app.savedSuitParts[1][2]=app.currentValueIds[genderMode][1][app.hobbyIndex];//爱好
                                    app.savedSuitParts[1][3]=app.currentValueIds[genderMode][1][app.hatIndex];//帽子
                                }
                                
                                app.currentValueIds[genderMode][1][app.clothIndex]=app.suitParts[position][0];//服装
                                app.currentValueIds[genderMode][1][app.backgroundIndex]=app.suitParts[position][1];//背景
                                app.currentValueIds[genderMode][1][app.hobbyIndex]=app.suitParts[position][2];//爱好
                                app.currentValueIds[genderMode][1][app.hatIndex]=app.suitParts[position][3];//帽子
                            }
                            else
                            {
                                if(newSuit==0&&oldSuit!=0)
                                {
                                    app.currentValueIds[genderMode][1][app.clothIndex]=app.savedSuitParts[1][0];//服装
                                    app.currentValueIds[genderMode][1][app.backgroundIndex]=app.savedSuitParts[1][1];//背景
                                    app.currentValueIds[genderMode][1][app.hobbyIndex]=app.savedSuitParts[1][2];//爱好
                                    app.currentValueIds[genderMode][1][app.hatIndex]=app.savedSuitParts[1][3];//帽子
                                }
                            }
                            
                            //服装
                            int dressId=app.currentValueIds[genderMode][1][app.clothIndex];
                            String jsFunc;
                            if(getSexualId(genderMode,1)==0)
                            {
                                if(app.getBoyClothIndexMap().containsKey(dressId))
                                {
                                    int newDressId=app.getBoyClothIndexMap().get(dressId);
                                    jsFunc=buildJsCall(1,app.clothIndex,newDressId);
                                    String url="javascript:"+jsFunc;
                                    webView.loadUrl(url);
                                }
                            }
                            else if(getSexualId(genderMode,1)==1)
                            {
                                if(app.getGirlClothIndexMap().containsKey(dressId))
                                {
                                    int newDressId=app.getGirlClothIndexMap().get(dressId);
                                    jsFunc=buildJsCall(1,app.clothIndex,newDressId);
                                    String url="javascript:"+jsFunc;
                                    webView.loadUrl(url);
                                }
                            }
                            
                            //爱好
                            int hobbyId=app.currentValueIds[genderMode][1][app.hobbyIndex];
                            if(app.getHobbyIndexMap().containsKey(hobbyId))
                            {
                                int newHobbyId=app.getHobbyIndexMap().get(hobbyId);
                                jsFunc=buildJsCall(1,app.hobbyIndex,newHobbyId);
                                String url="javascript:"+jsFunc;
                                webView.loadUrl(url);
                            }
                            
                            //帽子
                            int hatId=app.currentValueIds[genderMode][1][app.hatIndex];
                            if(app.getHatIndexMap().containsKey(hatId))
                            {
                                int newHatId=app.getHatIndexMap().get(hatId);
                                jsFunc=buildJsCall(1,app.hatIndex,newHatId);
                                String url="javascript:"+jsFunc;
                                webView.loadUrl(url);
                            }
                            
                            secondaryAdapters.get(tabIndex).notifyDataSetChanged();
                            
                            return;
                        }
						//处理头发和腮红颜色选项
						if(tabIndex==app.hairColorIndex)
						{
							if(app.hairColorValues[position].equals("select"))
							{
								//采用取色器
								showColorPicker();
								return;
							}
							app.currentColors[genderMode][1][tabIndex]=app.hairColorValues[position];
						}
						else if(tabIndex==app.blushColorIndex)
						{
							if(app.blushColorValues[position].equals("select"))
							{
								//采用取色器
								showColorPicker();
								return;
							}
							app.currentColors[genderMode][1][tabIndex]=app.blushColorValues[position];
						}
						else
						{
							app.currentValueIds[genderMode][1][tabIndex]=secondaryValueIds.get(tabIndex).get(position);
						}
						
						if(tabIndex==app.backgroundIndex)
						{
							//背景需要2人同步变化
                            app.currentValueIds[genderMode][0][tabIndex]=secondaryValueIds.get(tabIndex).get(position);
                            app.currentValueIds[genderMode][1][tabIndex]=secondaryValueIds.get(tabIndex).get(position);
						}
						
						//气泡文字展开
						if(tabIndex==app.bubbleIndex)
						{
							int bubbleValueId=secondaryValueIds.get(tabIndex).get(position);
							// Picking the input bubble for person 1 makes person 0 follow with -1
							// when person 0 has text, and otherwise with 0.
							if(bubbleValueId==-1)
							{
								if(bubbleTextA=="")
								{
									app.currentValueIds[genderMode][0][tabIndex]=0;
								}
								else
								{
									app.currentValueIds[genderMode][0][tabIndex]=-1;					
								}
							}
							else
							{
								//其余正常选择气泡
                                app.currentValueIds[genderMode][0][tabIndex]=bubbleValueId;
                                app.currentValueIds[genderMode][1][tabIndex]=bubbleValueId;
							}
						}
						
						secondaryAdapters.get(tabIndex).notifyDataSetChanged();
						
						//修改五官时重置表情
						if(tabIndex==app.eyeIndex || tabIndex==app.eyebrowIndex || tabIndex==app.mouthIndex || tabIndex==app.noseIndex)
						{
							// Same expression reset as for person 0, applied to person 1.
							app.currentValueIds[genderMode][1][app.expressIndex]=0;
							if(app.getExpressIndexMap().containsKey(0))
							{
								int newExpressId=app.getExpressIndexMap().get(0);
								String jsFunc=buildJsCall(1,app.expressIndex,newExpressId);
								String url="javascript:"+jsFunc;
								webView.loadUrl(url);
							}
						}
						
						if(tabIndex==app.bubbleIndex)
						{
							int bubbleValueId=secondaryValueIds.get(tabIndex).get(position);
							if(bubbleValueId==-1)
							{
								editTextLayout.setVisibility(View.VISIBLE);
								bubbleEditText.setFocusable(true);
								bubbleEditText.setFocusableInTouchMode(true);
								bubbleEditText.requestFocus();
								bubbleEditText.setText("");
								KeyboardUtils.showSoftInput(bubbleEditText);
							}
							else
							{
								editTextLayout.setVisibility(View.INVISIBLE);
								KeyboardUtils.hideSoftInput(editTextLayout);
							}
						}
						
						// Sends person 1's call. For the input bubble, person 1's text follows,
						// and if person 0 has text, person 0's bubble and text are sent after it.
						String sUrl="javascript:"+buildJsCall(1,tabIndex,position);
						webView.loadUrl(sUrl);
						Log.e(logTag,"url:"+sUrl);
						if(tabIndex==app.bubbleIndex)
						{
							if(secondaryValueIds.get(tabIndex).get(position)==-1)
							{
								sUrl="javascript:bubbl2eEditB('"+escapeJsText(bubbleTextB)+"')";
								webView.loadUrl(sUrl);
								Log.e(logTag,"url:"+sUrl);
								
                                //左右人物同步
                                if(bubbleTextA!="")
                                {
                                    sUrl="javascript:"+buildJsCall(0,tabIndex,position);
                                    webView.loadUrl(sUrl);
                                    Log.e(logTag,"url:"+sUrl);
                                    sUrl="javascript:bubbl2eEditA('"+escapeJsText(bubbleTextA)+"')";
                                    webView.loadUrl(sUrl);
                                    Log.e(logTag,"url:"+sUrl);
                                }
							}
						}
					}
				}
			});
			gridView2.setVerticalScrollBarEnabled(true);
			gridView2.setBackgroundResource(R.color.gridview_background_blue);
			secondaryViews.add(gridView2);
			secondaryAdapters.add(adapter2);
		}
		
		//下面开始初始化选项卡
        scrollView=(HorizontalScrollView)findViewById(R.id.scrollview);
        tabHost=(TabHost)findViewById(R.id.tabhost);
        // The TabHost needs a LocalActivityManager to accept intent content. It is created in
        // single-activity mode and given the saved state before setup.
        localActivityManager=new LocalActivityManager(this,true);
        localActivityManager.dispatchCreate(savedInstanceState);
		tabHost.setup();
		tabHost.setup(localActivityManager);
		//给TabHost的标签栏对象，即待会添加标签所用的那个对象
		tabWidget=tabHost.getTabWidget();
		
		// The cursor bitmap is stretched horizontally only. With screenWidth 1080, cursorWidth is
		// 234, and a source 60 px wide is scaled by 3.9. The source is recycled once the scaled
		// copy is set.
		tabCursor=(ImageView)findViewById(R.id.tab_cursor);
		Bitmap bmpTabCursor=BitmapFactory.decodeResource(getResources(),R.drawable.cursor);
		int bmpWidth=bmpTabCursor.getWidth();
		int bmpHeight=bmpTabCursor.getHeight();
		
		//光标宽度为屏幕宽度的21.7%
		cursorWidth=(int)(screenWidth*0.217);
		Matrix matrix=new Matrix();
		matrix.postScale((float)cursorWidth*1/(float)bmpWidth,1);
		Bitmap resizeBmp=Bitmap.createBitmap(bmpTabCursor,0,0,bmpWidth,bmpHeight,matrix,true);
        tabCursor.setImageBitmap(resizeBmp);
		
        if(bmpTabCursor!=null && !bmpTabCursor.isRecycled())
        {
            bmpTabCursor.recycle();
        }

		// Every tab gets the same placeholder activity intent, because the grids live in the
		// ViewPager. Tab tags are "0", "1" and so on, parsed back in onTabChanged. The first icon
		// starts active and the others start normal.
		Intent intent=new Intent(this,EmptyActivity.class);
		for(int i=0;i<app.tabIcons.length;i++)
		{
			RelativeLayout rl=(RelativeLayout)LayoutInflater.from(this).inflate(R.layout.tabwidget,null);
			// Each indicator is cursorWidth wide and 40 dp tall.
			rl.setLayoutParams(new LayoutParams(cursorWidth,dpToPx(this, 40)));
			ImageView iv=(ImageView)rl.findViewById(R.id.iv_title);
			iv.setBackgroundResource(i==0?app.tabIconsActive[i]:app.tabIcons[i]);
			
            tabHost.addTab(tabHost.newTabSpec(i+"")
					.setIndicator(rl)
					.setContent(intent));
		}
		// Both adapters keep their view lists by reference. The pager starts on person 0.
		primaryPagerAdapter.setPageViews(primaryViews);
		secondaryPagerAdapter.setPageViews(secondaryViews);
		viewPager=(ViewPager)findViewById(R.id.viewpager);
		viewPager.setAdapter(primaryPagerAdapter);
		viewPager.setOnPageChangeListener(new OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Restores the old tab's normal icon using tabIndex before it is overwritten, sets
				// the new tab's selected icon, then updates tabIndex. Leaving the bubble tab hides
				// an open text box and the keyboard.
				if(position>=0&&position<app.tabIcons.length)
				{
					scrollTabIntoView(position);
					
					//原来的改为小图标
					RelativeLayout oldRl=(RelativeLayout)tabWidget.getChildAt(tabIndex);
					ImageView oldIv=(ImageView)oldRl.findViewById(R.id.iv_title);
					oldIv.setBackgroundResource(app.tabIconsNormal[tabIndex]);
					//当前的改为大图标
					RelativeLayout currentRl=(RelativeLayout)tabWidget.getChildAt(position);
					ImageView currentIv=(ImageView)currentRl.findViewById(R.id.iv_title);
					currentIv.setBackgroundResource(app.tabIconsSelected[position]);
					tabIndex=position;
					if(tabIndex!=app.bubbleIndex)
					{
						//隐藏气泡输入框
						if(editTextLayout.getVisibility()==View.VISIBLE)
						{
							editTextLayout.setVisibility(View.INVISIBLE);
							KeyboardUtils.hideSoftInput(editTextLayout);
						}
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels)
			{
				// Moves the cursor along with the swipe. At page 2 with offset 0.5 and cursorWidth
				// 234, it sits at 468 + 117 = 585 px.
				Matrix matrix=new Matrix();
				matrix.setTranslate(position*cursorWidth,0);
				matrix.postTranslate(cursorWidth*positionOffset,0);
				tabCursor.setImageMatrix(matrix);
			}
			
			@Override
			public void onPageScrollStateChanged(int position)
			{
			}
		});
		
		// A tab change moves the pager. onPageSelected does not call back into the TabHost, so the
		// two never loop.
		tabHost.setOnTabChangedListener(new OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// Tags are the decimal indices given in addTab, so parsing one gives the tab's
				// position. Values outside the tab range are ignored.
				int position=Integer.valueOf(tabId);
				if(position>=0&&position<app.tabIcons.length)
				{
					viewPager.setCurrentItem(position);
				}
			}
		});
		
		// Each indicator gets its own click listener that moves the pager directly. The indices 0
		// to 16 are fixed, so app.tabIcons must hold at least 17 entries, or getChildAt returns
		// null here.
		tabWidget.getChildAt(0).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(0);
			}
		});
		tabWidget.getChildAt(1).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(1);
			}
		});
		tabWidget.getChildAt(2).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(2);
			}
		});
		tabWidget.getChildAt(3).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(3);
			}
		});
		tabWidget.getChildAt(4).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(4);
			}
		});
		tabWidget.getChildAt(5).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(5);
			}
		});
		tabWidget.getChildAt(6).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(6);
			}
		});
		tabWidget.getChildAt(7).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(7);
			}
		});
		tabWidget.getChildAt(8).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(8);
			}
		});
		tabWidget.getChildAt(9).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(9);
			}
		});
		tabWidget.getChildAt(10).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(10);
			}
		});
		tabWidget.getChildAt(11).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(11);
			}
		});
		tabWidget.getChildAt(12).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(12);
			}
		});
		tabWidget.getChildAt(13).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(13);
			}
		});
		tabWidget.getChildAt(14).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(14);
			}
		});
		tabWidget.getChildAt(15).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(15);
			}
		});
		tabWidget.getChildAt(16).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(16);
			}
		});
		
	}	
	
	/**
	 * Called after a screenshot has been written successfully; the share action uses it to start
	 * the chooser.
	 */
	private interface SaveCallback {
	    void onSaveComplete();
	}
    
    /**
     * Saving without a follow-up action. showSavedPath true also shows the saved path in a toast.
     */
    public void saveScreenshot(String filename, boolean showSavedPath) {
        saveScreenshotWithCallback(filename, showSavedPath, null);
    }
    
    /**
     * Asks for write storage permission with request code 1 through UriPermissionUtils. If
     * granted, the WebView is captured, and the callback runs when capture returns true and a
     * callback was given. If denied, a short toast appears. With never-ask-again nothing happens
     * and no feedback is shown. onRequestPermissionsResult must forward results for these
     * callbacks to fire.
     */
    public void saveScreenshotWithCallback(final String filename, final boolean showSavedPath, final SaveCallback callback) {
        // 请求存储权限
        UriPermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1,
            new PermissionCallback() {

                @Override
                public void onGranted(int code) {
                    // 权限已授予，执行保存操作
                    // 如果有回调，执行回调（用于分享功能）
                    if (captureWebViewToFile(filename, showSavedPath) && callback != null) {
                        callback.onSaveComplete();
                    }
                }

                @Override
                public void onDenied(int code) {
                    // 权限被拒绝
                    Toast.makeText(EditorActivity2.this, 
                        getString(R.string.storage_permission_denied), 
                        Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNeverAskAgain(int code) {
                }
            });
    }
	
	/**
	 * Copies both persons' part ids and colors from saved JSON into app for the active genderMode
	 * and resets each suit to 0. Every key read must exist, or getJSONObject throws and the rest
	 * is skipped.
	 */
	void applyPersonJson(JSONObject person1,JSONObject person2)
	{
		int sexualId;
		int hairId;
		String hairColor;
		int faceId;
		String faceColor;
		int eyebrowId;
		int eyeId;
		int mouthId;
		int noseId;
		int featureId;
		int bubbleId;
		int hatId;
		int backgroundId;
		int hobbyId;
		int clothId;
		int glassId;
		int expressId;
		
		try
		{
			//主角
			sexualId=person1.getJSONObject("sexual").getInt("id");
			hairId=person1.getJSONObject("hair").getInt("id");
			hairColor=person1.getJSONObject("hair").getString("color");
			faceId=person1.getJSONObject("face").getInt("id");
			faceColor=person1.getJSONObject("face").getString("color");
			eyebrowId=person1.getJSONObject("eyebrow").getInt("id");
			eyeId=person1.getJSONObject("eye").getInt("id");
			mouthId=person1.getJSONObject("mouth").getInt("id");
			noseId=person1.getJSONObject("nose").getInt("id");
			featureId=person1.getJSONObject("feature").getInt("id");
			hatId=person1.getJSONObject("hat").getInt("id");
			backgroundId=person1.getJSONObject("background").getInt("id");
			hobbyId=person1.getJSONObject("hobby").getInt("id");
			clothId=person1.getJSONObject("cloth").getInt("id");
			bubbleId=person1.getJSONObject("bdBubble").getInt("id");
			glassId=person1.getJSONObject("glass").getInt("id");
			expressId=person1.getJSONObject("express").getInt("id");
			
            app.currentValueIds[genderMode][0][app.hairIndex]=hairId;//头发
            app.currentColors[genderMode][0][app.hairColorIndex]=hairColor;//头发颜色
            app.currentValueIds[genderMode][0][app.faceIndex]=faceId;//脸型
            app.currentColors[genderMode][0][app.blushColorIndex]=faceColor;//腮红颜色
            app.currentValueIds[genderMode][0][app.eyebrowIndex]=eyebrowId;//眉毛
            app.currentValueIds[genderMode][0][app.eyeIndex]=eyeId;//眼睛
            app.currentValueIds[genderMode][0][app.mouthIndex]=mouthId;//嘴巴
            app.currentValueIds[genderMode][0][app.noseIndex]=noseId;//鼻子
            app.currentValueIds[genderMode][0][app.featureIndex]=featureId;//特殊
            app.currentValueIds[genderMode][0][app.glassIndex]=glassId;//眼镜
            app.currentValueIds[genderMode][0][app.clothIndex]=clothId;//衣服
            app.currentValueIds[genderMode][0][app.hatIndex]=hatId;//帽子
            app.currentValueIds[genderMode][0][app.hobbyIndex]=hobbyId;//爱好
            app.currentValueIds[genderMode][0][app.backgroundIndex]=backgroundId;//背景
            app.currentValueIds[genderMode][0][app.expressIndex]=expressId;//表情
            app.currentValueIds[genderMode][0][app.bubbleIndex]=bubbleId;//气泡
            // With the suit at 0, the first suit picked later saves these loaded parts as the ones
            // to restore.
            app.currentValueIds[genderMode][0][app.suitIndex]=0;//套装
			
			//同伴
			sexualId=person2.getJSONObject("sexual").getInt("id");
			hairId=person2.getJSONObject("hair").getInt("id");
			hairColor=person2.getJSONObject("hair").getString("color");
			faceId=person2.getJSONObject("face").getInt("id");
			faceColor=person2.getJSONObject("face").getString("color");
			eyebrowId=person2.getJSONObject("eyebrow").getInt("id");
			eyeId=person2.getJSONObject("eye").getInt("id");
			mouthId=person2.getJSONObject("mouth").getInt("id");
			noseId=person2.getJSONObject("nose").getInt("id");
			featureId=person2.getJSONObject("feature").getInt("id");
			hatId=person2.getJSONObject("hat").getInt("id");
			backgroundId=person2.getJSONObject("background").getInt("id");
			hobbyId=person2.getJSONObject("hobby").getInt("id");
			clothId=person2.getJSONObject("cloth").getInt("id");
			bubbleId=person2.getJSONObject("bdBubble").getInt("id");
			glassId=person2.getJSONObject("glass").getInt("id");
			expressId=person2.getJSONObject("express").getInt("id");
			
            app.currentValueIds[genderMode][1][app.hairIndex]=hairId;//头发
            app.currentColors[genderMode][1][app.hairColorIndex]=hairColor;//头发颜色
            app.currentValueIds[genderMode][1][app.faceIndex]=faceId;//脸型
            app.currentColors[genderMode][1][app.blushColorIndex]=faceColor;//腮红颜色
            app.currentValueIds[genderMode][1][app.eyebrowIndex]=eyebrowId;//眉毛
            app.currentValueIds[genderMode][1][app.eyeIndex]=eyeId;//眼睛
            app.currentValueIds[genderMode][1][app.mouthIndex]=mouthId;//嘴巴
            app.currentValueIds[genderMode][1][app.noseIndex]=noseId;//鼻子
            app.currentValueIds[genderMode][1][app.featureIndex]=featureId;//特殊
            app.currentValueIds[genderMode][1][app.glassIndex]=glassId;//眼镜
            app.currentValueIds[genderMode][1][app.clothIndex]=clothId;//衣服
            app.currentValueIds[genderMode][1][app.hatIndex]=hatId;//帽子
            app.currentValueIds[genderMode][1][app.hobbyIndex]=hobbyId;//爱好
            app.currentValueIds[genderMode][1][app.backgroundIndex]=backgroundId;//背景
            app.currentValueIds[genderMode][1][app.expressIndex]=expressId;//表情
            app.currentValueIds[genderMode][1][app.bubbleIndex]=bubbleId;//气泡
            app.currentValueIds[genderMode][1][app.suitIndex]=0;//套装
            
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}	
	
    /**
     * Sizes the top and bottom areas from the dp split, wires the buttons and overlays to this
     * activity, then sets up the WebView and loads the local page. It must run after
     * setContentView, since it looks up views from that layout, and after initResources.
     */
    @SuppressLint("JavascriptInterface")
    public void initViews() 
	{
    	backgroundLayout=(RelativeLayout)findViewById(R.id.relativelayout_bg);
    	opLayout=(RelativeLayout)findViewById(R.id.relativelayout_op);
		webViewLayout=(RelativeLayout)findViewById(R.id.relativelayout_webview);
		loadingLayout=(RelativeLayout)findViewById(R.id.relativelayout_myoface_loading);
		editTextLayout=(RelativeLayout)findViewById(R.id.relativelayout_edittext);
		editTextLayout.setOnClickListener(this);
		
		// These casts assume the layouts sit in a RelativeLayout parent. The heights come from the
		// dp split made in initResources.
		LayoutParams topParams=(LayoutParams)backgroundLayout.getLayoutParams();
		topParams.height=dpToPx(this,topHeight);
		topParams.width=LayoutParams.MATCH_PARENT;
		backgroundLayout.setLayoutParams(topParams);
		
		LayoutParams btmParams=(LayoutParams)opLayout.getLayoutParams();
		btmParams.height=dpToPx(this,bottomHeight);
		btmParams.width=LayoutParams.MATCH_PARENT;
		opLayout.setLayoutParams(btmParams);
		
		LayoutParams topWebViewParams=(LayoutParams)webViewLayout.getLayoutParams();
		topWebViewParams.height=dpToPx(this,topHeight);
		topWebViewParams.width=LayoutParams.MATCH_PARENT;
		webViewLayout.setLayoutParams(topWebViewParams);
		
		//添加教学遮罩视图
    	RelativeLayout userLearnLayout=(RelativeLayout)findViewById(R.id.relativelayout_double_userlearn2);
		LayoutParams btmUserlearnParams=(LayoutParams)userLearnLayout.getLayoutParams();
		// The guide overlay is 50 dp taller than the bottom area.
		btmUserlearnParams.height=dpToPx(this,bottomHeight+50);
		btmUserlearnParams.width=LayoutParams.MATCH_PARENT;		
		userLearnLayout.setLayoutParams(btmUserlearnParams);
		
		saveButton=(Button)findViewById(R.id.btnSave);
		backButton=(Button)findViewById(R.id.btnBackIndex);
		shareButton=(Button)findViewById(R.id.btnShare);
		settingsButton=(Button)findViewById(R.id.btnSettings);
		
		saveButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		
		// btn_qipao submits the text typed into bubbleEditText; the btn_qipao case in onClick
		// measures and wraps it.
		bubbleButton=(Button)findViewById(R.id.btn_qipao);
		bubbleButton.setOnClickListener(this);
		bubbleEditText=(EditText)findViewById(R.id.et_qipao);
		
        // The settings panel starts hidden. The settings button shows it, and a tap on its
        // backdrop, the close button or the guide button hides it.
        settingsLayout=(RelativeLayout)findViewById(R.id.relativelayout_settings);
        settingsLayout.setOnClickListener(this);
		settingsLayout.setVisibility(View.INVISIBLE);

		restoreDefaultsButton=(Button)findViewById(R.id.button_settings_huanyuan);
		restoreDefaultsButton.setOnClickListener(this);
		
		soundSwitchButton=(Button)findViewById(R.id.button_settings_soundswitch);
		soundSwitchButton.setOnClickListener(this);
		
		// The switch image starts in the state that BasicData.isSoundOn holds.
		if(BasicData.isSoundOn)
		{
            soundSwitchButton.setBackgroundResource(R.drawable.bt_settings_soundswitch_on);
		}
		else
		{
            soundSwitchButton.setBackgroundResource(R.drawable.bt_settings_soundswitch_off);		
		}
		
		settingsCloseButton=(Button)findViewById(R.id.button_settings_close);
		settingsCloseButton.setOnClickListener(this);
		
		userLearnButton=(Button)findViewById(R.id.button_settings_userlearn);
		userLearnButton.setOnClickListener(this);
		
		loadingImage=(ImageView)findViewById(R.id.imageview_myoface_loading);
		// The girl picture is used for genderMode 1 and the boy picture for any other mode.
		loadingImage.setBackgroundResource(R.drawable.pic_loading_boy);
		if(genderMode==1)
		{
            loadingImage.setBackgroundResource(R.drawable.pic_loading_girl);		    
		}
		
    	try 
		{
    		// The page is loaded only when the WebView setup succeeds. Any exception here
    		// schedules message 11 to retry after BasicData.mLoadingTimeRetry.
    		webView=(WebView)findViewById(R.id.webview);
    		//开启JavaScript支持
    		webView.getSettings().setJavaScriptEnabled(true);
    		webView.setHorizontalScrollBarEnabled(false);
    		webView.setVerticalScrollBarEnabled(false);
    		webView.setWebChromeClient(new WebChromeClient());
            //如果不设置WebViewClient，请求会跳转到系统浏览器
    		webView.setWebViewClient(new WebViewClient()
    		{
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) 
                {
                    super.onPageStarted(view, url, favicon);
                }
                
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    // 调用onPageFinished()表明网页载入完成
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 10;
                    messageHandler.sendMessage(msg);
                }
    		});
    		
    		//绑定到JS脚本
            webView.addJavascriptInterface(this,"headEdit2");
            
            //绑定JS方法库
            webView.addJavascriptInterface(new JavaScriptObject(this, messageHandler), "myjsobj");
	        
	        //加载编辑页面
	        webView.loadUrl("file:///android_asset/headEdit2.html");
            webView.reload();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
            //延迟重新初始化WebView
            Message msg = messageHandler.obtainMessage();
            msg.what = 11;
            messageHandler.sendMessageDelayed(msg, BasicData.mLoadingTimeRetry);
		}
	}

	/**
	 * Writes the WebView's current drawing as a PNG into FileUtils.cameraDir and registers it with
	 * the gallery. showSavedPath only controls the path toast. Returns false if nothing was written.
	 */
	public boolean captureWebViewToFile(String photoFileName, boolean showSavedPath) {
	    // Without mounted storage the user gets a message and nothing is written.
	    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        showBottomToast(MessageResources.getMessage(0, 2));
	        return false;
	    }
	    
	    // 先截取 WebView 内容到 Bitmap
	    webView.setDrawingCacheEnabled(true);
	    int width = webView.getDrawingCache().getWidth();
	    int height = webView.getDrawingCache().getHeight();
	    Bitmap screenshot = Bitmap.createBitmap(webView.getDrawingCache(), 0, 0, width, height, null, false);
	    webView.setDrawingCacheEnabled(false);
	    if (screenshot == null) {
	        Log.e(logTag, "webview_bitmap is null.");
	    }

	    // 存储目录
	    String fileDir = FileUtils.cameraDir;
	    // The path is FileUtils.cameraDir plus "/" and the name, for example fileNamePrefix
	    // followed by "12345.png".
	    String filePath = fileDir + "/" + photoFileName;
	    // Set before writing. The share callback runs, and reads this path, only if writing succeeds.
	    savedImagePath = filePath;

	    try {
	        // 确保目录存在
	        File dir = new File(fileDir);
	        // Missing directories are created with mkdirs before the file.
	        if (!dir.exists()) {
	            Log.d("MagicMirror", "Dir not exist create it " + fileDir);
	            dir.mkdirs();
	            Log.d("MagicMirror", "Make dir success: " + fileDir);
	        }

	        // 创建文件
	        File photoFile = new File(fileDir + "/" + photoFileName);
	        // createNewFile leaves an existing file in place, and the stream then overwrites it.
	        photoFile.createNewFile();

	        // 写入 Bitmap 到文件
	        FileOutputStream fos = new FileOutputStream(photoFile);
	        try {
	            // PNG is lossless, so the quality value 50 has no effect on the output.
	            screenshot.compress(Bitmap.CompressFormat.PNG, 50, fos);
	            fos.flush();
	        } finally {
	            // Closed in finally, so a failed compress or flush still releases the file.
	            fos.close();
	        }

	        // 插入图片到相册
	        FileUtils.insertImageIntoMediaStore(getContentResolver(), fileDir + "/" + photoFileName);

	        // 通知媒体扫描
	        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        scanIntent.setData(UriPermissionUtils.getUriForFile(this, new File(fileDir + "/" + photoFileName)));
	        sendBroadcast(scanIntent);

	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        return false;
	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }

	    // The path toast appears only when asked for and only after a complete write.
	    if (showSavedPath) {
	        showBottomToast(getResources().getString(R.string.picture_path) + fileDir + "/" + photoFileName);
	    }
	    return true;
	}
	
	/**
	 * Sets app and builds 17 category lists of label ids and value ids for each person. It then
	 * resets the current choices to defaults, applies the saved JSON in edit mode, and opens the
	 * first tab. A category's position in these lists is its index, so the order must agree with
	 * app's index fields and tab icons. genderMode 0 gives person 0 boy lists and person 1 girl
	 * lists, 1 gives girl lists to both, and 2 gives boy lists to both.
	 */
	public void initOptionLists()
	{
		app=(BasicDataApplication)this.getApplication();
		
		// Only person 0's lists are cleared here. In genderMode 0, person 1's lists are appended
		// to as they stand.
		primaryValueIds.clear();
		primaryLabelIds.clear();
		
		if(genderMode==0)
		{
			//主角头发
			personIndex=0;
			// For the two color categories, the same color resource ids serve as both labels and
			// values, so buildJsCall reads the color from the label.
			primaryLabelIds.add(toList(app.boyHairImageIds));
				
			//主角头发颜色
			primaryLabelIds.add(toList(app.hairColorResIds));
	    	
	    	//主角脸型
			primaryLabelIds.add(toList(app.faceImageIds));
			
			//主角腮红颜色
			primaryLabelIds.add(toList(app.blushColorResIds));
			
			//主角眉毛
			primaryLabelIds.add(toList(app.eyebrowImageIds));
			
			//主角眼睛
			primaryLabelIds.add(toList(app.eyeImageIds));
			
			//主角嘴巴
			primaryLabelIds.add(toList(app.mouthImageIds));
			
			//主角鼻子
	    	primaryLabelIds.add(toList(app.noseImageIds));
	    	
	    	//主角特殊
	    	primaryLabelIds.add(toList(app.featureImageIds));
	    	
	    	//主角眼镜
	    	primaryLabelIds.add(toList(app.glassImageIds));
	    	
	    	//主角衣服
	    	primaryLabelIds.add(toList(app.boyClothImageIds));
	    	
	    	//主角帽子
	    	primaryLabelIds.add(toList(app.hatImageIds));

	    	//主角爱好
	    	primaryLabelIds.add(toList(app.hobbyImageIds));
	    	
	    	//主角表情
	    	primaryLabelIds.add(toList(app.expressImageIds));
	    	
	    	//主角气泡
	    	primaryLabelIds.add(toList(app.bubbleImageIds));
	    	
	    	//主角背景
	    	primaryLabelIds.add(toList(app.backgroundImageIds));
			
	    	//套装
	    	primaryLabelIds.add(toList(app.suitImageIds));
	    	
			
			//主角头发
			primaryValueIds.add(toList(app.boyHairIds));
			
			//主角头发颜色
			primaryValueIds.add(toList(app.hairColorResIds));
	    	
	    	//主角脸型
			primaryValueIds.add(toList(app.faceIds));
	    	
			//主角腮红颜色
			primaryValueIds.add(toList(app.blushColorResIds));
			
	    	//主角眉毛
			primaryValueIds.add(toList(app.eyebrowIds));
	    	
			//主角眼睛
	    	primaryValueIds.add(toList(app.eyeIds));
			
			//主角嘴巴
			primaryValueIds.add(toList(app.mouthIds));
			
			//主角鼻子
	    	primaryValueIds.add(toList(app.noseIds));
	    	
	    	//主角特殊
	    	primaryValueIds.add(toList(app.featureIds));
	    	
	    	//主角眼镜
	    	primaryValueIds.add(toList(app.glassIds));
	    	
	    	//主角衣服
	    	primaryValueIds.add(toList(app.boyClothIds));
	    	
	    	//主角帽子
	    	primaryValueIds.add(toList(app.hatIds));
	    	
	    	//主角爱好
	    	primaryValueIds.add(toList(app.hobbyIds));
	    	
	    	//主角表情
	    	primaryValueIds.add(toList(app.expressIds));
	    	
	    	//主角气泡
	    	primaryValueIds.add(toList(app.bubbleIds));
	    	
	    	//主角背景
	    	primaryValueIds.add(toList(app.backgroundIds));
	    	
	    	//套装
	    	primaryValueIds.add(toList(app.suitValueIds));
	    	
			//配角头发
	    	secondaryLabelIds.add(toList(app.girlHairImageIds));	
			//配角头发颜色
			secondaryLabelIds.add(toList(app.hairColorResIds));
	    	//配角脸型
			secondaryLabelIds.add(toList(app.faceImageIds));
			//配角腮红颜色
			secondaryLabelIds.add(toList(app.blushColorResIds));
			//配角眉毛
			secondaryLabelIds.add(toList(app.eyebrowImageIds));
			//配角眼睛
	    	secondaryLabelIds.add(toList(app.eyeImageIds));
			//配角嘴巴
			secondaryLabelIds.add(toList(app.mouthImageIds));
			//配角鼻子
	    	secondaryLabelIds.add(toList(app.noseImageIds));
	    	//配角特殊
	    	secondaryLabelIds.add(toList(app.featureImageIds));
	    	//配角眼镜
	    	secondaryLabelIds.add(toList(app.glassImageIds));
	    	//配角衣服
	    	secondaryLabelIds.add(toList(app.girlClothImageIds));
	    	//配角帽子
	    	secondaryLabelIds.add(toList(app.hatImageIds));
	    	//配角爱好
	    	secondaryLabelIds.add(toList(app.hobbyImageIds));
	    	//配角表情
	    	secondaryLabelIds.add(toList(app.expressImageIds));
	    	//配角气泡
	    	secondaryLabelIds.add(toList(app.bubbleImageIds));
	    	//配角背景
	    	secondaryLabelIds.add(toList(app.backgroundImageIds));
	    	//套装
	    	secondaryLabelIds.add(toList(app.suitImageIds));
	    	
			//配角头发
	    	secondaryValueIds.add(toList(app.girlHairIds));
			//配角头发颜色
			secondaryValueIds.add(toList(app.hairColorResIds));
	    	//配角脸型
			secondaryValueIds.add(toList(app.faceIds));
			//配角腮红颜色
			secondaryValueIds.add(toList(app.blushColorResIds));
			//配角眉毛
			secondaryValueIds.add(toList(app.eyebrowIds));
			//配角眼睛
	    	secondaryValueIds.add(toList(app.eyeIds));
			//配角嘴巴
			secondaryValueIds.add(toList(app.mouthIds));
			//配角鼻子
	    	secondaryValueIds.add(toList(app.noseIds));
	    	//配角特殊
	    	secondaryValueIds.add(toList(app.featureIds));
	    	//配角眼镜
	    	secondaryValueIds.add(toList(app.glassIds));
	    	//配角衣服
	    	secondaryValueIds.add(toList(app.girlClothIds));
	    	//配角帽子
	    	secondaryValueIds.add(toList(app.hatIds));
	    	//配角爱好
	    	secondaryValueIds.add(toList(app.hobbyIds));
	    	//配角表情
	    	secondaryValueIds.add(toList(app.expressIds));
	    	//配角气泡
	    	secondaryValueIds.add(toList(app.bubbleIds));
	    	//配角背景
	    	secondaryValueIds.add(toList(app.backgroundIds));
	    	//套装
	    	secondaryValueIds.add(toList(app.suitValueIds));
		}
		else if(genderMode==1)
		{
			//主角头发
			personIndex=0;
			primaryLabelIds.add(toList(app.girlHairImageIds));
				
			//主角头发颜色
			primaryLabelIds.add(toList(app.hairColorResIds));
	    	
	    	//主角脸型
			primaryLabelIds.add(toList(app.faceImageIds));
			
			//主角腮红颜色
			primaryLabelIds.add(toList(app.blushColorResIds));
			
			//主角眉毛
			primaryLabelIds.add(toList(app.eyebrowImageIds));
			
			//主角眼睛
			primaryLabelIds.add(toList(app.eyeImageIds));
			
			//主角嘴巴
			primaryLabelIds.add(toList(app.mouthImageIds));
			
			//主角鼻子
	    	primaryLabelIds.add(toList(app.noseImageIds));
	    	
	    	//主角特殊
	    	primaryLabelIds.add(toList(app.featureImageIds));
	    	
	    	//主角眼镜
	    	primaryLabelIds.add(toList(app.glassImageIds));
	    	
	    	//主角衣服
	    	primaryLabelIds.add(toList(app.girlClothImageIds));

	    	//主角帽子
	    	primaryLabelIds.add(toList(app.hatImageIds));
	    	
	    	//主角爱好
	    	primaryLabelIds.add(toList(app.hobbyImageIds));
	    	
	    	//主角表情
	    	primaryLabelIds.add(toList(app.expressImageIds));
	    	
	    	//主角气泡
	    	primaryLabelIds.add(toList(app.bubbleImageIds));

	    	//主角背景
	    	primaryLabelIds.add(toList(app.backgroundImageIds));
			
			//套装
	    	primaryLabelIds.add(toList(app.suitImageIds));
			
			//主角头发
			primaryValueIds.add(toList(app.girlHairIds));
			
			//主角头发颜色
			primaryValueIds.add(toList(app.hairColorResIds));
	    	
	    	//主角脸型
			primaryValueIds.add(toList(app.faceIds));
	    	
			//主角腮红颜色
			primaryValueIds.add(toList(app.blushColorResIds));
			
	    	//主角眉毛
			primaryValueIds.add(toList(app.eyebrowIds));
	    	
			//主角眼睛
	    	primaryValueIds.add(toList(app.eyeIds));
			
			//主角嘴巴
			primaryValueIds.add(toList(app.mouthIds));
			
			//主角鼻子
	    	primaryValueIds.add(toList(app.noseIds));
	    	
	    	//主角特殊
	    	primaryValueIds.add(toList(app.featureIds));
	    	
	    	//主角眼镜
	    	primaryValueIds.add(toList(app.glassIds));
	    	
	    	//主角衣服
	    	primaryValueIds.add(toList(app.girlClothIds));
	    	
	    	//主角帽子
	    	primaryValueIds.add(toList(app.hatIds));
	    	
	    	//主角爱好
	    	primaryValueIds.add(toList(app.hobbyIds));
	    	
	    	//主角表情
	    	primaryValueIds.add(toList(app.expressIds));
	    	
	    	//主角气泡
	    	primaryValueIds.add(toList(app.bubbleIds));
	    	
	    	//主角背景
	    	primaryValueIds.add(toList(app.backgroundIds));
	    	
	    	//套装
	    	primaryValueIds.add(toList(app.suitValueIds));
	    	
			// Person 1 shares person 0's list objects, so both persons pick from the same girl
			// options.
			secondaryLabelIds=primaryLabelIds;
			secondaryValueIds=primaryValueIds;
		}
		else if(genderMode==2)
		{
			//主角头发
			personIndex=0;
			primaryLabelIds.add(toList(app.boyHairImageIds));
				
			//主角头发颜色
			primaryLabelIds.add(toList(app.hairColorResIds));
	    	
	    	//主角脸型
			primaryLabelIds.add(toList(app.faceImageIds));
			
			//主角腮红颜色
			primaryLabelIds.add(toList(app.blushColorResIds));
			
			//主角眉毛
			primaryLabelIds.add(toList(app.eyebrowImageIds));
			
			//主角眼睛
			primaryLabelIds.add(toList(app.eyeImageIds));
			
			//主角嘴巴
			primaryLabelIds.add(toList(app.mouthImageIds));
			
			//主角鼻子
	    	primaryLabelIds.add(toList(app.noseImageIds));
	    	
	    	//主角特殊
	    	primaryLabelIds.add(toList(app.featureImageIds));
	    	
	    	//主角眼镜
	    	primaryLabelIds.add(toList(app.glassImageIds));
	    	
	    	//主角衣服
	    	primaryLabelIds.add(toList(app.boyClothImageIds));
	    	
	    	//主角帽子
	    	primaryLabelIds.add(toList(app.hatImageIds));

	    	//主角爱好
	    	primaryLabelIds.add(toList(app.hobbyImageIds));
	    	
	    	//主角表情
	    	primaryLabelIds.add(toList(app.expressImageIds));
	    	
	    	//主角气泡
	    	primaryLabelIds.add(toList(app.bubbleImageIds));
	    	
	    	//主角背景
	    	primaryLabelIds.add(toList(app.backgroundImageIds));
			
	    	//套装
	    	primaryLabelIds.add(toList(app.suitImageIds));
			
	    	//主角头发
			primaryValueIds.add(toList(app.boyHairIds));
			
			//主角头发颜色
			primaryValueIds.add(toList(app.hairColorResIds));
	    	
	    	//主角脸型
			primaryValueIds.add(toList(app.faceIds));
	    	
			//主角腮红颜色
			primaryValueIds.add(toList(app.blushColorResIds));
			
	    	//主角眉毛
			primaryValueIds.add(toList(app.eyebrowIds));
	    	
			//主角眼睛
	    	primaryValueIds.add(toList(app.eyeIds));
			
			//主角嘴巴
			primaryValueIds.add(toList(app.mouthIds));
			
			//主角鼻子
	    	primaryValueIds.add(toList(app.noseIds));
	    	
	    	//主角特殊
	    	primaryValueIds.add(toList(app.featureIds));
	    	
	    	//主角眼镜
	    	primaryValueIds.add(toList(app.glassIds));
	    	
	    	//主角衣服
	    	primaryValueIds.add(toList(app.boyClothIds));
	    	
	    	//主角帽子
	    	primaryValueIds.add(toList(app.hatIds));
	    	
	    	//主角爱好
	    	primaryValueIds.add(toList(app.hobbyIds));
	    	
	    	//主角表情
	    	primaryValueIds.add(toList(app.expressIds));
	    	
	    	//主角气泡
	    	primaryValueIds.add(toList(app.bubbleIds));
	    	
	    	//主角背景
	    	primaryValueIds.add(toList(app.backgroundIds));
	    	
	    	//套装
	    	primaryValueIds.add(toList(app.suitValueIds));
	    	
			// Same sharing as in genderMode 1, here with the boy options.
			secondaryLabelIds=primaryLabelIds;
			secondaryValueIds=primaryValueIds;
		}
		
		//恢复默认配置
		restoreDefaults();
		
		// In edit mode the saved pair overrides the defaults just restored. A parse failure keeps
		// the defaults.
		if(editMode==1)
		{
			try
			{
				JSONObject person1=new JSONObject(savedPerson1Json);
				JSONObject person2=new JSONObject(savedPerson2Json);
				applyPersonJson(person1,person2);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		//恢复选项卡 到“主角_头发”
		tabIndex=0;
	}	
	
	/**
	 * Opens ColorPickerDialog at the shown person's current color for the current color tab. When
	 * a color is picked, and only while a color tab is still shown, it goes to the page, into
	 * app.currentColors and into the grid's highlight.
	 */
	void showColorPicker()
	{
		int oldColor=0;
		String oldHex=app.currentColors[genderMode][personIndex][tabIndex];
		
		// The last six hex digits become the RGB part with full alpha: "#a1b2c3" gives 0xFFA1B2C3.
		oldColor=Integer.parseInt(oldHex.substring(oldHex.length()-6),16)|0xFF000000;
		
		new ColorPickerDialog(this,oldColor,new ColorPickerDialog.ColorPickListener()
		{
			@Override
			public void onColorPicked(int color)
			{
		        if( (tabIndex == app.hairColorIndex || tabIndex == app.blushColorIndex))
		        {
		        	Log.e(logTag,"color:"+color+"|hex:"+Integer.toHexString(color));
		        	// With full alpha, toHexString gives eight digits, so the last six are the RGB
		        	// part. 0xFF00FF80 gives "ff00ff80" and then "00ff80".
		        	String hexColor=Integer.toHexString(color);
		        	hexColor=hexColor.substring(hexColor.length()-6);
		        	if(hexColor.length()>6)
		        	{
		        		//确保用的是6位十六进制字符串
		        		hexColor=hexColor.substring(hexColor.length()-6);
		        	}
		        	//不足6位时前面补0
		        	while(hexColor.length()<6)
		        	{
		        		hexColor="0"+hexColor;
		        	}
					// Example: person 1 on the hair color tab calls the hair color function with
					// "B" appended and the argument ('#00ff80').
					String sUrl="javascript:"+getOptionLabel(personIndex,tabIndex)+"('#"+hexColor+"')";
					webView.loadUrl(sUrl);
					Log.e(logTag,"sUrl:"+sUrl);
					
					//更新配置项值
					app.currentColors[genderMode][personIndex][tabIndex]="#"+hexColor;
					
					//更新颜色选择的分类
					if(personIndex==0)
					{
						// Setting the same category again and notifying repaints the grid, so the
						// "select" cell turns green for a color that is not among the presets.
						primaryAdapters.get(tabIndex).setCategoryIndex(tabIndex);
						primaryAdapters.get(tabIndex).notifyDataSetChanged();
					}
					else
					{
						secondaryAdapters.get(tabIndex).setCategoryIndex(tabIndex);
						secondaryAdapters.get(tabIndex).notifyDataSetChanged();
					}					
		        }
			}
		}).show();
	}
	
	/**
	 * Copies the defaults into the current values for both persons of the active genderMode, for
	 * every category index from 0 to app.lastIndex inclusive. It also copies the default colors
	 * for the two color categories. Other genderModes and the bubble texts are left as they are.
	 */
	public void restoreDefaults()
	{
        for(int i=0;i<=app.lastIndex;i++)
        {
            app.currentValueIds[genderMode][0][i]=app.defaultValueIds[genderMode][0][i];
            app.currentValueIds[genderMode][1][i]=app.defaultValueIds[genderMode][1][i];

            if(i==app.hairColorIndex||i==app.blushColorIndex)
            {
                app.currentColors[genderMode][0][i]=app.defaultColors[genderMode][0][i];
                app.currentColors[genderMode][1][i]=app.defaultColors[genderMode][1][i];
            }
        }
	}
	
	 /**
	  * Example name: fileNamePrefix followed by 12345 and ".png". The path toast is shown after
	  * the write.
	  */
	 public void saveImageWithDefaultName()
	 {
	     long sysCurrTime=System.currentTimeMillis();
         String saveAutoPhotoName=fileNamePrefix+sysCurrTime+".png";
         saveScreenshot(saveAutoPhotoName,true);
	 }
	 
	/**
	 * One handler for all the buttons and overlays wired in initViews. Ids that are not listed do
	 * nothing.
	 */
	@Override
	public void onClick(View v)
	{
        switch(v.getId())
        {
            // Returns to the caller with BasicData.REQBACK_CODE and a slide-out animation.
            case R.id.btnBackIndex:
            {
                //返回上一页面
                 Intent intent=new Intent();
                 setResult(BasicData.REQBACK_CODE,intent);
                 finish();
                 overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
                 
                 break;
            }
     
    		// 保存按钮
            case R.id.btnSave:
            {
				// Sends cleanHalo to the page and queues the capture 100 ms later. The finally
				// block clears isSaving at once and queues message 16 with no delay, so the pair
				// is stored in the record store before the capture runs.
				if(!isSaving)
				{
					try
					{
						isSaving=true;
						webView.loadUrl("javascript:cleanHalo()");
						Message msg=messageHandler.obtainMessage();
						msg.what=14;
						messageHandler.sendMessageDelayed(msg,100);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
		                isSaving=false;
                        //保存人物数据
                        Message msg=messageHandler.obtainMessage();
                        msg.what=16;
                        messageHandler.sendMessage(msg);
					}
				}
				
				break;
            }
     
            // 分享按钮
            case R.id.btnShare:
            {
				// The first press sends cleanHalo and queues the share 100 ms later. A press while
				// isSharing is still set leaves the activity, like the back button.
				if(!isSharing)
				{
					Log.d(logTag,"isSharing:"+isSharing);
					isSharing=true;
					webView.loadUrl("javascript:cleanHalo()");
					Message msg=messageHandler.obtainMessage();
					msg.what=15;
					messageHandler.sendMessageDelayed(msg,100);
					
					break;
				}
				
				//分享进行中时返回上一页面
				Intent intent=new Intent();
				setResult(BasicData.REQBACK_CODE,intent);
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				
				break;
            }
 
            case R.id.btnSettings:
            {
                settingsLayout.setVisibility(View.VISIBLE);
                
                break;
            }
     
     
            // Measures the text in half-width units. Each character from U+4E00 to U+9FA5 counts 2
            // and any other char counts 1. More than 30 units is rejected with msg_words_limit.
            case R.id.btn_qipao:
                //气泡
                String bubbleText=bubbleEditText.getText().toString();
                int lWidth=0;
        		
        		//计算当前的占用长度（1个单位为半个汉字，2个单位为1个汉字）
                for(int i = 0; i < bubbleText.length();i++)
                {
                    String tmp=bubbleText.substring(i, i+1);
                    if(tmp.matches("[\\u4E00-\\u9FA5]+"))
                    {
                        //当一个中文汉字的情况
                        lWidth+=2;
                    }
                    else
                    {
                        lWidth+=1;
                    }
                }
         		 
        		//最大长度为15个汉字
                if(lWidth>30)
                {
                    showBottomToast(getResources().getString(R.string.msg_words_limit));
                }
                else
                {
                    //换行
                    String wrappedText="";
                    int rowNum=1;
                    
                    lWidth=0;
                    // Inserts "&el&" before the character that pushes a line past 10 units; that
                    // character starts the next line's count. Example: seven wide characters reach
                    // widths 2 to 10 for the first five and 12 on the sixth, so the result is five
                    // characters, "&el&", then two, with rowNum 2.
                    for(int i = 0; i < bubbleText.length();i++)
                    {
                        String tmp=bubbleText.substring(i, i+1);
                        if(tmp.matches("[\\u4E00-\\u9FA5]+"))
                        {
                            //当一个中文汉字的情况
                            lWidth+=2;
                        }
                        else
                        {
                            lWidth+=1;
                        }

                        if(lWidth>10)
                        {
                            wrappedText+="&el&";
                            rowNum+=1;

                            lWidth=0;
                            if(tmp.matches("[\\u4E00-\\u9FA5]+"))
                            {
                                //当一个中文汉字的情况
                                lWidth+=2;
                            }
                            else
                            {
                                lWidth+=1;
                            }
                        }

                        wrappedText+=bubbleText.charAt(i);
                    }

                    bubbleText=wrappedText;
                    
                    // More than three lines is rejected even when the total is within 30 units,
                    // since a break can leave a line shorter than 10. Otherwise the wrapped text
                    // goes to the shown person's bubble and is kept so it can be sent again.
                    if(rowNum>3)
                    {
                        showBottomToast(getResources().getString(R.string.msg_lines_limit));
                    }
                    else
                    {
                        String sUrl="";
                        if(personIndex==0)
                        {
                            sUrl="javascript:bubbl2eEditA('"+escapeJsText(bubbleText)+"')";
                            //记录气泡字符串
                            bubbleTextA=bubbleText;
                        }
                        else
                        {
                            sUrl="javascript:bubbl2eEditB('"+escapeJsText(bubbleText)+"')";
                            //记录气泡字符串
                            bubbleTextB=bubbleText;
                        }
                        webView.loadUrl(sUrl);
                    }
                }
                
                break;
     
            // A tap on the text box's backdrop hides it and the keyboard.
            case R.id.relativelayout_edittext:
            {
                if(editTextLayout.getVisibility()==View.VISIBLE)
                {
                    //隐藏气泡输入框
                    editTextLayout.setVisibility(View.INVISIBLE);
                    KeyboardUtils.hideSoftInput(editTextLayout);
                }
                
                break;
            }
     
            // A tap on the settings backdrop closes the panel.
            case R.id.relativelayout_settings:
                settingsLayout.setVisibility(View.INVISIBLE);
                
                break;
                
    		//切换音效
            case R.id.button_settings_soundswitch:
            {
                // Flips the global sound flag and the button image together.
                if(BasicData.isSoundOn)
                {
                    BasicData.isSoundOn=false;
                    soundSwitchButton.setBackgroundResource(R.drawable.bt_settings_soundswitch_off);
                }
                else
                {
                    BasicData.isSoundOn=true;
                    soundSwitchButton.setBackgroundResource(R.drawable.bt_settings_soundswitch_on);
                }
                
                // The sound setting is stored through BasicData.getSoundSwitch under
                // "SwitchSoundOn". commit writes synchronously.
                preferencesEditor.putInt("SwitchSoundOn",BasicData.getSoundSwitch());
                preferencesEditor.commit();
                
                break;
            }
     
            
            // Shows the guide overlay from settings; a tap anywhere on it hides it again. A new
            // listener is set on each press.
            case R.id.button_settings_userlearn:
            {
                settingsLayout.setVisibility(View.INVISIBLE);
                
                // This is the overlay also shown on first entry, not the one initViews sizes.
                userLearnLayout=(RelativeLayout)findViewById(R.id.relativelayout_double_userlearn);
                userLearnLayout.setOnClickListener(new OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        userLearnLayout.setVisibility(View.GONE);
                    }
                });
                userLearnLayout.setVisibility(View.VISIBLE);
                break;
            }
            
            case R.id.button_settings_close:
                settingsLayout.setVisibility(View.INVISIBLE);
                break;
                     
            default:
                break;
        }
		
	}
	
    /**
     * The order matters. initResources sets genderMode and the sizes that initViews uses.
     * initOptionLists sets app and the lists. initGridViews needs both, and BitmapCacheLru must be
     * ready before any grid draws an item.
     */
    @SuppressLint("JavascriptInterface")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        initResources();
         
        setContentView(R.layout.activity_myoface2);
        
        activityContext=this;
         
        initViews();
        
        //初始化缓存
        BitmapCacheLru.initBitmapCache(getApplicationContext());
        
        //初始化选项列表
        initOptionLists() ;
        
        //初始化分类组件
        initGridViews(savedInstanceState);
        
        // The guide is shown once. The flag is cleared in BasicData and persisted as 0 under
        // "NeverEnteredEditorActivity2".
        if(BasicData.isNeverEnterEditorActivity2)
        {
            //添加教学遮罩视图
            userLearnLayout=(RelativeLayout)findViewById(R.id.relativelayout_double_userlearn);
            userLearnLayout.setOnClickListener(new OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    userLearnLayout.setVisibility(View.GONE);
                }
            });
            userLearnLayout.setVisibility(View.VISIBLE);
            
            BasicData.isNeverEnterEditorActivity2=false;
            preferencesEditor.putInt("NeverEnteredEditorActivity2", 0);
            preferencesEditor.commit();
        }
    }

	/**
	 * Releases the WebView, the five sound pools and the embedded tab activities. webView is
	 * detached from its layout before it is destroyed.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		//清空分类项视图
		for(int i=0;i<primaryViews.size();i++)
		{
			GridView g=(GridView)primaryViews.get(i);
		}
		
		// Clears person 0's page list, which primaryPagerAdapter holds by reference.
		primaryViews.clear();
		
		//清空视图页
		viewPager=null;
		

        if (webView != null) {
            webViewLayout.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        webViewPaused = false;		
        saveSoundPool.release();
        shareSoundPool.release();
        shakeSoundPool.release();
        boySoundPool.release();
        girlSoundPool.release();
        // The embedded tab activities end with the editor.
        localActivityManager.dispatchDestroy(isFinishing());
	}

    /**
     * Pauses the WebView and records that it did, so onResume resumes only what was paused here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try
        {
            if (webView != null) 
            {
                webView.onPause();
                webViewPaused = true;
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result so the callback passed at saveScreenshotWithCallback fires.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The first onResume after onCreate finds webViewPaused false and leaves the WebView alone.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try
        {
            if (webViewPaused) 
            {
                if (webView != null) 
                {
                    webView.onResume();
                }
                webViewPaused = false;
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
	
    /**
     * A non-static inner class, so it reads personIndex, genderMode and app from the activity
     * while drawing. A cell's highlight is worked out in getView from app's current values, so
     * calling notifyDataSetChanged after a change is what moves it.
     */
    public class GridAdapter extends BaseAdapter 
	{
    	Context context;
    	private List<Integer> items;
    	
    	int gridType=0;//0:主角  1:配角
    	
    	/**
    	 * Category this grid shows. getView uses it to choose the color comparison or the value
    	 * comparison.
    	 */
    	int categoryIndex=0;//分类编号
    	
        public GridAdapter(Context context,List<Integer> items)
        {
        	this.context=context;
        	this.items=items;
        }
        
        public void setGridType(int gType)
        {
        	gridType=gType;
        }
        
        
        public void setCategoryIndex(int catIndex)
        {
        	categoryIndex=catIndex;
        }
        
        @Override
        public int getCount() 
		{
            // One cell per label id in this category.
            return items.size();
        }
 
        @Override
        public Object getItem(int position) 
		{
            return items.get(position);
        }
 
        @Override
        public long getItemId(int position) 
		{
            return position;
        }
 
        /**
         * Reuses convertView when one is given. A new cell is inflated and given a height of
         * gridItemHeight dp.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
		{
            View tempView=convertView;
			if(tempView==null)
			{
	            tempView=LayoutInflater.from(context).inflate(R.layout.tab_griditem, null);
	            tempView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,dpToPx(EditorActivity2.this,gridItemHeight)));
			}
			
			
			// On a color tab, a cell is green when its preset value equals the current color
			// string. The "select" cell is green instead when the current color is missing from
			// the preset map, such as a custom "#123456" picked in the dialog.
			if(categoryIndex==app.hairColorIndex)
			{
				//头发颜色
				if(app.hairColorValues[position].equals("select"))
				{
					//当前颜色不在预设颜色中时设置为已选
					String tmpValue=app.currentColors[genderMode][personIndex][categoryIndex];
					if(app.getHairColorIndexMap().containsKey(tmpValue))
					{
						tempView.setBackgroundResource(R.color.white);
					}
					else
					{
						tempView.setBackgroundResource(R.color.gridview_selected_green);
					}
				}
				else
				{
					if(!app.hairColorValues[position].equals(app.currentColors[genderMode][personIndex][categoryIndex]))
					{
						//未选
						tempView.setBackgroundResource(R.color.white);
					}
					else
					{
						//已选
						tempView.setBackgroundResource(R.color.gridview_selected_green);
					}
				}
			}
			else if(categoryIndex==app.blushColorIndex)
			{
				//腮红颜色
				if(app.blushColorValues[position].equals("select"))
				{
					//当前颜色不在预设颜色中时设置为已选
					String tmpValue=app.currentColors[genderMode][personIndex][categoryIndex];
					if(app.getBlushColorIndexMap().containsKey(tmpValue))
					{
						tempView.setBackgroundResource(R.color.white);
					}
					else
					{
						tempView.setBackgroundResource(R.color.gridview_selected_green);						
					}
				}
				else
				{
					if(!app.blushColorValues[position].equals(app.currentColors[genderMode][personIndex][categoryIndex]))
					{
						//未选
						tempView.setBackgroundResource(R.color.white);
					}
					else
					{
						//已选
						tempView.setBackgroundResource(R.color.gridview_selected_green);
					}
				}
			}
			else if(categoryIndex==app.bubbleIndex)
			{
				// Compares the stored value with the value at this position in the shown person's
				// list, so the marked bubble follows personIndex.
				int tmpValueId=app.currentValueIds[genderMode][personIndex][categoryIndex];
				if(personIndex==0)
				{
					if(primaryValueIds.get(categoryIndex).get(position)!=tmpValueId)
					{
						//未选
						tempView.setBackgroundResource(R.color.white);
					}
					else
					{
						//已选
						tempView.setBackgroundResource(R.color.gridview_selected_green);						
					}
				}
				else
				{
					if(secondaryValueIds.get(categoryIndex).get(position)!=tmpValueId)
					{
						//未选
						tempView.setBackgroundResource(R.color.white);
					}
					else
					{
						//已选
						tempView.setBackgroundResource(R.color.gridview_selected_green);
					}
				}
			}			
			else
			{
				// Same comparison for every category that is not a color or the bubble.
				int tmpValueId=app.currentValueIds[genderMode][personIndex][categoryIndex];
				if(personIndex==0)
				{
					if(primaryValueIds.get(categoryIndex).get(position)!=tmpValueId)
					{
						//未选
						tempView.setBackgroundResource(R.color.white);
					}
					else
					{
						//已选
						tempView.setBackgroundResource(R.color.gridview_selected_green);
					}
				}
				else
				{
					if(secondaryValueIds.get(categoryIndex).get(position)!=tmpValueId)
					{
						//未选
						tempView.setBackgroundResource(R.color.white);
					}
					else
					{
						//已选
						tempView.setBackgroundResource(R.color.gridview_selected_green);
					}
				}
			}
			
			
			
			// Color items show the resource directly. Image items go through BitmapCacheLru, keyed by
			// the resource id as a string.
			if(categoryIndex==app.hairColorIndex||categoryIndex==app.blushColorIndex)
			{
				//颜色
				ImageView imageView=(ImageView)tempView.findViewById(R.id.itemimage);
				imageView.setBackgroundResource(items.get(position));
			}
			else
			{
				ImageView image=(ImageView)tempView.findViewById(R.id.itemimage);
				int resId=items.get(position);
                // The tag records which resource this cell now wants, so a late load for an older
                // resource does not overwrite it.
                image.setTag(resId);
                Bitmap bmp=BitmapCacheLru.get(String.valueOf(resId));
                if(bmp==null)
                {
                    // On a cache miss the image is decoded off the UI thread. The view is blank
                    // until the task finishes.
                    image.setImageDrawable(null);
                    // A cache miss starts one task per cell, so two cells missing the same id each
                    // decode it.
                    BitmapLoadTask bmpTask=new BitmapLoadTask(image);
                    bmpTask.execute(new Integer[]{resId});
                }
                else
                {
                    image.setImageBitmap(bmp);
                }
			}
			
            return tempView;
        }
	}
    
    //定义PageAdapter相当于定义所有页的一个接口，其中存放的是页的列表
    private class ViewListPagerAdapter extends PagerAdapter
	{
		// 将要分页显示的View装入数组中
		private List<View> pageViews=null;
 
		// 获取界面数量
		@Override
		public int getCount()
		{
			// setPageViews must be called first, since pageViews starts as null.
			return pageViews.size();
		}
 
		// 判断是否由对象生成界面
		@Override
		public boolean isViewFromObject(View v,Object o)
		{
			// Pages are keyed by the view itself.
			return (v==o);
		}
 
		// 是从ViewGroup中移出当前View
		@Override
		public void destroyItem(View view,int position,Object obj)
		{
			((ViewPager)view).removeView(pageViews.get(position));
		}
 
		// 这个方法用来实例化页卡
		@Override
		public Object instantiateItem(View view,int position)
		{
			((ViewPager)view).addView(pageViews.get(position));
			// The same prebuilt view is added back and returned as its own key, which
			// isViewFromObject matches by identity.
			return pageViews.get(position);
		}
		
		@Override
		public void restoreState(Parcelable arg0,ClassLoader arg1)
		{
		}
 
		@Override
		public Parcelable saveState()
		{
			// No pager state is saved, and restoreState above ignores whatever it receives.
			return null;
		}
 
		@Override
		public void startUpdate(View arg0)
		{
		}
 
		@Override
		public void finishUpdate(View arg0)
		{
		}
 
		/**
		 * Keeps the list by reference, so later changes to it show after a refresh.
		 */
		public void setPageViews(List<View> views)
		{
			this.pageViews = views;
		}
 
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and add again every page whenever the data
            // changes.
            return PagerAdapter.POSITION_NONE;        
        }	
	}    
    
    //异步加载图片后显示
    //显示素材图片
    class BitmapLoadTask extends AsyncTask
    {
    	/**
    	 * Set during the background decode and read in onPostExecute to compare with the view's
    	 * tag.
    	 */
    	private int resourceId=0;
    	 
        /**
         * Weak, so a pending task does not keep a reused or finished view alive.
         */
        private final WeakReference<ImageView> imageViewRef;
 
        public BitmapLoadTask(ImageView imageView)
        {
        	imageViewRef = new WeakReference<ImageView>(imageView);
        }
 
        /**
         * Runs on the background thread. It decodes the raw resource and stores the result in
         * BitmapCacheLru under the id string, even when decoding returns null.
         */
        protected Bitmap decodeResourceBitmap(Integer... params)
		{
          resourceId=params[0];
          
          // RGB_565 uses two bytes per pixel and has no alpha channel.
          BitmapFactory.Options opts=new BitmapFactory.Options();
          
          //less color quality and faster speed, usually the best quality for JPEG image 
          opts.inPreferredConfig=Bitmap.Config.RGB_565;
          
          opts.inPurgeable=true;
          opts.inInputShareable=true; 
          
          InputStream in=getResources().openRawResource(resourceId);
          Bitmap bitmap=BitmapFactory.decodeStream(in, null, opts);
          // The stream is closed whatever the decode returned.
          try { in.close(); } catch (IOException e) { e.printStackTrace(); }
          if(bitmap==null)
          {
              Log.e(logTag, "doInBackground bitmap==null|" + resourceId);
          }
          BitmapCacheLru.put(String.valueOf(resourceId),bitmap);
          
          return bitmap;
        }
 
        protected void showBitmap(Bitmap bitmap)
		{
            // A null bitmap or a cleared view reference leaves the view blank.
            if(imageViewRef!=null && bitmap!=null)
            {
              final ImageView imageView = imageViewRef.get();
              // A recycled view that now shows another item keeps that item's image.
              if(imageView!=null && Integer.valueOf(resourceId).equals(imageView.getTag()))
              {
            	  imageView.setImageBitmap(bitmap);
              }
            }
        }
        
		@Override
		protected Object doInBackground(Object[] params)
		{
			// The array passed to execute is an Integer[], so this cast holds.
			return decodeResourceBitmap((Integer[])params);
		}
	 
		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the main thread with the result returned by doInBackground.
			showBitmap((Bitmap)result);
		}        
    }


}
