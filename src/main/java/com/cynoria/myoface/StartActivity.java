/*
 * Home screen that launches the single editors, the double-mode chooser, history, feedback and
 * info screens, and toggles sound. BasicData.isSoundOn is shared state: it gates the button sounds
 * and sets the speaker icon, and a toggle here writes it back to "config" as SwitchSoundOn. The
 * "config" preferences also get isNew on creation and after editor returns, and user_agreed once
 * the agreement dialog is accepted. Closing this screen ends the whole process.
 */
package com.cynoria.myoface;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class StartActivity extends Activity implements View.OnClickListener{

	private ButtonSingle femaleButton;
	private ButtonSingle maleButton;
	private ButtonFun doubleButton;
	private ButtonFun historyButton;
	private Button feedbackButton;
	private ImageView soundSwitch;
	private ImageView shareImage;
	private RelativeLayout joinUsLayout;
	private RelativeLayout teamLayout;
	SharedPreferences preferences;
	/**
	 * A single editor is reused for every write here; each putInt is followed by commit.
	 */
	SharedPreferences.Editor preferencesEditor;
	private SoundPool maleSoundPool;
	private int maleSoundId;
	
	private SoundPool femaleSoundPool;
	private int femaleSoundId;
	
	private String teeTag="myotee";
	private String appTag="MYOFace";
	
	private long lastClickTime=0;

	/**
	 * Both links share one Intent. Each click overwrites the same "title" and "url" extras before
	 * starting, so the values from the other link are replaced rather than left behind.
	 */
	private void setupLinks() {
		final View agreementLink = findViewById(R.id.user_agreement);
		final View privacyLink = findViewById(R.id.privacy_policy);
		final Intent linkIntent = new Intent(this, WebActivity.class);

		agreementLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				linkIntent.putExtra("title", getResources().getString(R.string.user_agreement));
				linkIntent.putExtra("url", getString(R.string.user_agreement_url));
				startActivity(linkIntent);
			}
		});

		privacyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				linkIntent.putExtra("title", getResources().getString(R.string.privacy_policy));
				linkIntent.putExtra("url", getString(R.string.privacy_policy_url));
				startActivity(linkIntent);
			}
		});
	}

	/**
	 * Returns at once once user_agreed is true. onAgree stores true with apply, which writes in
	 * the background. onDisagree ends the process, so the dialog shows again on every launch until
	 * it is accepted.
	 */
	private void showAgreementDialog() {
		final SharedPreferences sharedPreferences = getSharedPreferences("config", Activity.MODE_PRIVATE);
		final boolean agreement = sharedPreferences.getBoolean("user_agreed", false);
		if (agreement) {
			return;
		}
		final AgreementDialog.AgreementListener listener = new AgreementDialog.AgreementListener() {
			@Override
			public void onAgree() {
				sharedPreferences.edit().putBoolean("user_agreed", true).apply();
			}

			@Override
			public void onDisagree() {
				System.exit(0);
			}
		};
		final WindowManager windowManager = getWindowManager();
		final Display display = windowManager.getDefaultDisplay();
		final AgreementDialog.AgreementDialogBuilder builder = new AgreementDialog.AgreementDialogBuilder(this, display);
		builder.setListener(listener).create().show();
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.btnsingleMale:
			if (BasicData.isSoundOn) {
				// Plays at full left and right volume, priority 0, no loop (0) and normal rate
				// (1).
				maleSoundPool.play(maleSoundId, 1, 1, 0, 0, 1);
			}
			i = new Intent();
			i.setClass(StartActivity.this, EditorActivity.class);
			Bundle b = new Bundle();
			b.putString("editType", "new");
			b.putString("sexualType", "male");
			i.putExtras(b);
			// Started with REQUEST_CODE, so onActivityResult writes isNew again when the editor
			// returns.
			StartActivity.this.startActivityForResult(i, BasicData.REQUEST_CODE);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		case R.id.btnsingleFemale:
			if (BasicData.isSoundOn) {
				femaleSoundPool.play(femaleSoundId, 1, 1, 0, 0, 1);
			}
			i = new Intent();
			i.setClass(StartActivity.this, EditorActivity.class);
			Bundle b1 = new Bundle();
			b1.putString("editType", "new");
			b1.putString("sexualType", "female");
			i.putExtras(b1);
			StartActivity.this.startActivityForResult(i, BasicData.REQUEST_CODE);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		case R.id.btnfunDouble:
			i = new Intent();
			i.setClass(StartActivity.this, ChooseDoubleModeActivity.class);
			// Also started with REQUEST_CODE, so its return writes isNew too.
			StartActivity.this.startActivityForResult(i, BasicData.REQUEST_CODE);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		case R.id.btnfunHistory:
			i = new Intent();
			i.setClass(StartActivity.this, HistroyActivity.class);
			// Started without a request code, so its result never reaches onActivityResult here.
			StartActivity.this.startActivity(i);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		case R.id.btnFeedBack:
			i = new Intent();
			i.setClass(StartActivity.this, FeedbackActivity.class);
			StartActivity.this.startActivity(i);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		// Share is registered for clicks but has no action.
		case R.id.imageview_homepage_share:
			break;

		case R.id.imageview_soundswitch:
			// Flips BasicData.isSoundOn and swaps the icon to match.
			if (BasicData.isSoundOn) {
				BasicData.isSoundOn = false;
				soundSwitch.setBackgroundResource(R.drawable.bt_homepage_sound_off);
			}
			else {
				BasicData.isSoundOn = true;
				soundSwitch.setBackgroundResource(R.drawable.bt_homepage_sound_on);
			}
			// Persists the toggled state. LoadingPageActivity reads SwitchSoundOn into BasicData
			// on the next launch.
			preferencesEditor.putInt("SwitchSoundOn", BasicData.getSoundSwitch());
			preferencesEditor.commit();
			break;

		case R.id.relativelayout_joinus:
			i = new Intent();
			i.setClass(StartActivity.this, JoinUsActivity.class);
			StartActivity.this.startActivity(i);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		case R.id.relativelayout_team:
			i = new Intent();
			i.setClass(StartActivity.this, AboutUsActivity.class);
			StartActivity.this.startActivity(i);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		maleButton = (ButtonSingle)findViewById(R.id.btnsingleMale);
		maleButton.setContent(
				R.drawable.btnsingle_man_up_bg, 
				R.drawable.btnsingle_man_up, 
				R.drawable.btnsingle_man_tag, 
				R.string.btnsingle_man_text);
		maleButton.setPressedResources(
				R.drawable.btnsingle_man_down_bg, 
				R.drawable.btnsingle_man_down);
		maleButton.setOnClickListener(this);

		femaleButton = (ButtonSingle)findViewById(R.id.btnsingleFemale);
		femaleButton.setContent(
				R.drawable.btnsingle_woman_up_bg, 
				R.drawable.btnsingle_woman_up, 
				R.drawable.btnsingle_woman_tag, 
				R.string.btnsingle_woman_text);
		femaleButton.setPressedResources(
				R.drawable.btnsingle_woman_down_bg, 
				R.drawable.btnsingle_woman_down);
		femaleButton.setOnClickListener(this);

		doubleButton = (ButtonFun)findViewById(R.id.btnfunDouble);
		doubleButton.setContent(
				R.drawable.btnfun_up_bg, 
				R.drawable.btnfun_double_tag, 
				R.string.btnfun_double_text);
		doubleButton.setResourcePressed(R.drawable.btnfun_down_bg);
		doubleButton.setOnClickListener(this);

		historyButton = (ButtonFun)findViewById(R.id.btnfunHistory);
		historyButton.setContent(
				R.drawable.btnfun_up_bg, 
				R.drawable.btnfun_history_tag, 
				R.string.btnfun_history_text);
		historyButton.setResourcePressed(R.drawable.btnfun_down_bg);
		historyButton.setOnClickListener(this);

		feedbackButton = (Button)findViewById(R.id.btnFeedBack);
		soundSwitch = (ImageView)findViewById(R.id.imageview_soundswitch);
		// The initial icon follows BasicData.isSoundOn, which LoadingPageActivity sets from the
		// saved preference.
		if (BasicData.isSoundOn) {
			soundSwitch.setBackgroundResource(R.drawable.bt_homepage_sound_on);
		}else {
			soundSwitch.setBackgroundResource(R.drawable.bt_homepage_sound_off);
		}
		shareImage = (ImageView)findViewById(R.id.imageview_homepage_share);
		joinUsLayout = (RelativeLayout)findViewById(R.id.relativelayout_joinus);
		teamLayout = (RelativeLayout)findViewById(R.id.relativelayout_team);
		feedbackButton.setOnClickListener(this);
		soundSwitch.setOnClickListener(this);
		shareImage.setOnClickListener(this);
		joinUsLayout.setOnClickListener(this);
		teamLayout.setOnClickListener(this);

		// Each pool allows up to 10 streams. load returns the sound id before decoding finishes,
		// so a click right after start-up may play nothing.
		maleSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		maleSoundId = maleSoundPool.load(this, R.raw.boy, 1);

		femaleSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		femaleSoundId = femaleSoundPool.load(this, R.raw.girl, 1);

		preferences = getSharedPreferences("config", Activity.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// isNew is written as 1 on every creation here, regardless of its earlier value.
		preferencesEditor.putInt("isNew", 1);
		preferencesEditor.commit();

		setupLinks();

		// Shown last, after every view and listener is set up.
		showAgreementDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process. BasicData statics and any other activities don't outlive this
		// screen.
		System.exit(0);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any activity started with REQUEST_CODE resets isNew to 1 when it returns, whatever its
		// result.
		if (BasicData.REQUEST_CODE == requestCode) {
			preferencesEditor.putInt("isNew", 1);
			preferencesEditor.commit();
		}
		// Result 2 means the sound setting may have changed elsewhere, so the icon is re-read from
		// BasicData.isSoundOn.
		if (BasicData.REQBACK_CODE == resultCode) {
			if (BasicData.isSoundOn) {
				soundSwitch.setBackgroundResource(R.drawable.bt_homepage_sound_on);
			}else {
				soundSwitch.setBackgroundResource(R.drawable.bt_homepage_sound_off);
			}
		}
	}
}
