/*
 * Splash screen logic: a background thread waits about two seconds, then copies the saved settings
 * from the "config" preferences into BasicData statics, then starts StartActivity and finishes
 * itself. The settings copied are the two editor first-entry flags, the sound and shake switches,
 * and whether the installed version code is newer than the saved one.
 */
package com.cynoria.myoface;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Window;

/**
 * Splash screen: waits, copies saved settings into BasicData, then opens StartActivity.
 */
public class LoadingPageActivity extends Activity {

	private SoundPool soundPool;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading_page);
		
		// Constructed and dropped at once. Its only effect is opening the "data" preferences and
		// reading the stored update time.
		new AdHelper(this);
		
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

		Thread splash = new Thread(new Runnable() {
			public void run() {
				try {
					// The two sleeps add up to 2000 ms before any setting is read.
					Thread.sleep(1200);
					Thread.sleep(800);
					
					SharedPreferences p=getSharedPreferences("config", Activity.MODE_PRIVATE);

					// A missing key defaults to 1, so on a fresh install both flags are true until
					// something stores a different value.
					int neverEnteredEditor=p.getInt("NeverEnteredEditorActivity", 1);
					if(neverEnteredEditor==1)
					{
						BasicData.isNeverEnterEditorActivity=true;
					}
					else
						BasicData.isNeverEnterEditorActivity=false;
					
					int neverEnteredEditor2=p.getInt("NeverEnteredEditorActivity2", 1);
					if(neverEnteredEditor2==1)
					{
						BasicData.isNeverEnterEditorActivity2=true;
					}
					else
						BasicData.isNeverEnterEditorActivity2=false;
					
					// Sound defaults to on (1) and shake to off (0). The raw ints are handed to
					// the BasicData setters.
					int swt=p.getInt("SwitchSoundOn", 1);
					BasicData.setSoundSwitch(swt);
					
					swt=p.getInt("SwitchShakeOn", 0);
					BasicData.setShakeSwitch(swt);
					
					int versionCode = getPackageManager().getPackageInfo("com.cynoria.myoface", 0).versionCode;
					// A missing AppVersionCode reads as 0, so a fresh install counts as a new
					// version: an installed versionCode of 5 against the stored 0 sets
					// isAppNewVersion to true. Nothing in this class writes AppVersionCode.
					int oldVersionCode = p.getInt("AppVersionCode", 0);
					if(oldVersionCode < versionCode){
						BasicData.isAppNewVersion=true;
					}else{
						BasicData.isAppNewVersion=false;
					}

					Intent mainIntent = new Intent(LoadingPageActivity.this,
							StartActivity.class);
					LoadingPageActivity.this.startActivity(mainIntent);
					LoadingPageActivity.this.finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		splash.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the pool created in onCreate.
		soundPool.release();
	}
}
