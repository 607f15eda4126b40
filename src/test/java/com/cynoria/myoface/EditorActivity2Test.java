/*
 * Drives the two-person editor, EditorActivity2, under Robolectric with RecordingWebView shadowing
 * the WebView, so every javascript: URL the activity loads is recorded and the tests assert on the
 * latest ones. Beside those calls the tests read the application's shared state. currentValueIds
 * and currentColors are indexed by mode, then person (0 for A, 1 for B), then category index, and
 * savedSuitParts is kept per person. The helpers open the editor and finish its page load, switch
 * to person B as the page would, and click tabs and grid cells. They idle the main looper after
 * each step so posted work has run.
 */
package com.cynoria.myoface;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cynoria.util.FileUtils;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EditorActivity2Test {

    private BasicDataApplication app;

    @Before
    public void setUp() {
        // The recorded URL list is static and outlives each test, so it is cleared first or last()
        // could return an earlier test's call.
        RecordingWebView.urls.clear();
        app = (BasicDataApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void modeButtonOpensEditorAndPersonBGetsOwnGrids() throws Exception {
        ChooseDoubleModeActivity choose = Robolectric.buildActivity(ChooseDoubleModeActivity.class).setup().get();
        choose.findViewById(R.id.btnDMode0).performClick();
        Intent started = shadowOf(choose).getNextStartedActivity();
        assertEquals(EditorActivity2.class.getName(), started.getComponent().getClassName());
        assertEquals("0", started.getStringExtra("dmode"));
        assertEquals("new", started.getStringExtra("editType"));

        EditorActivity2 a = open(started);
        JSONObject[] persons = initArgs();
        // initArgs parses the initTwoPerson call made when the page finished: A starts with hair
        // 101 and B with 111.
        assertEquals(101, persons[0].getJSONObject("hair").getInt("id"));
        assertEquals(111, persons[1].getJSONObject("hair").getInt("id"));

        ViewPager pager = a.findViewById(R.id.viewpager);
        // The pager shows person A's adapter until personB switches it to B's.
        assertSame(a.primaryPagerAdapter, pager.getAdapter());
        personB(a);
        assertSame(a.secondaryPagerAdapter, pager.getAdapter());
        pick(a.secondaryViews, 0, 1);
        // B's hair goes to the B-suffixed function and is stored only at [0][1]; A's slot keeps
        // 101.
        assertEquals("javascript:changeHairB(112)", RecordingWebView.last());
        assertEquals(112, app.currentValueIds[0][1][app.hairIndex]);
        assertEquals(101, app.currentValueIds[0][0][app.hairIndex]);

        // Background has no B variant: one unsuffixed call is made, and the id is stored for both
        // persons even though B made the pick.
        tab(a, app.backgroundIndex);
        pick(a.secondaryViews, app.backgroundIndex, 1);
        assertEquals("javascript:changeBackground(1502)", RecordingWebView.last());
        assertEquals(1502, app.currentValueIds[0][0][app.backgroundIndex]);
        assertEquals(1502, app.currentValueIds[0][1][app.backgroundIndex]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveWritesPngAndPairRecordAndShareOpensChooser() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditorActivity2 a = null;
        // Each of modes 0 to 2 saves once; the record type is 3 plus the mode, so mode 1 gives
        // type 4, and count is 2.
        for (int mode = 0; mode < 3; mode++) {
            a = open(intent(mode));
            a.findViewById(R.id.btnSave).performClick();
            assertEquals("javascript:cleanHalo()", RecordingWebView.last());
            // The PNG and toast come after the cleanHalo call, so they exist only once the looper
            // has advanced 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String label = a.getString(R.string.picture_path);
            String toast = ShadowToast.getTextOfLatestToast().toString();
            assertTrue(toast, toast.startsWith(label + FileUtils.cameraDir + "/") && toast.endsWith(".png"));
            // The toast is the picture_path label followed by the file path, so stripping the
            // label yields the file.
            File png = new File(toast.substring(label.length()));
            // Bytes 1 to 3 of every PNG signature spell PNG.
            assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, "ISO-8859-1"));
            png.delete();
            JSONObject record = app.getRecordStore().findRecord(3 + mode);
            assertEquals(3 + mode, record.getInt("type"));
            assertEquals(2, record.getInt("count"));
        }
        // Index 0 is the first broadcast of the run, the media-scan request from the mode 0 save.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(app).getBroadcastIntents().get(0).getAction());

        a.findViewById(R.id.btnShare).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.cynoria.myoface.provider/external"
                + a.savedImagePath.substring(FileUtils.externalStorageDir.length()),
                String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        new File(a.savedImagePath).delete();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareThatCannotWriteItsPngSendsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditorActivity2 a = open(intent(0));
        File camera = new File(FileUtils.cameraDir);
        // delete fails on a non-empty folder, in which case createNewFile returns false and the
        // assertion stops the test.
        camera.delete();
        camera.getParentFile().mkdirs();
        assertTrue(camera.createNewFile()); // a file where the folder should be
        try {
            a.findViewById(R.id.btnShare).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A share whose write fails must not start the chooser.
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            // Removed in finally so later tests can create the real folder.
            camera.delete();
        }
    }

    @Test
    public void retriedPageSetupBindsTheEditorAndItsJsObject() {
        EditorActivity2 a = open(intent(0));
        WebView web = a.findViewById(R.id.webview);
        web.removeJavascriptInterface("headEdit2"); // as if the first setup threw before binding
        web.removeJavascriptInterface("myjsobj");
        // Message 11 on messageHandler must bind both interfaces again: headEdit2 to the activity
        // itself and myjsobj to a JavaScriptObject.
        a.messageHandler.sendEmptyMessage(11);
        idle();
        assertSame(a, shadowOf(web).getJavascriptInterface("headEdit2"));
        assertTrue(shadowOf(web).getJavascriptInterface("myjsobj") instanceof JavaScriptObject);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lateImageDecodeLeavesARecycledCellOnItsNewItem() {
        EditorActivity2 a = open(intent(0));
        EditorActivity2.GridAdapter grid = a.primaryAdapters.get(app.hairIndex);
        // Emptying the bitmap cache and seeding only item 1 means item 0 must be decoded while
        // item 1 is served at once.
        BitmapCacheLru.clearCache();
        Bitmap second = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        BitmapCacheLru.put(String.valueOf(grid.getItem(1)), second);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // item 0's result waits on the main looper
        // The cell is first bound to item 0, starting its load, then reused for item 1 before that
        // load's result is delivered.
        View cell = grid.getView(0, null, null);
        grid.getView(1, cell, null);
        // Delivers item 0's late result; the cell must still show item 1's bitmap.
        idle();
        ImageView image = cell.findViewById(R.id.itemimage);
        assertSame(second, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void saveWithoutStoragePermissionShowsDeniedToast() {
        EditorActivity2 a = open(intent(0));
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // WRITE_EXTERNAL_STORAGE is not granted, so the save click requests it; the test then
        // denies it through onRequestPermissionsResult.
        a.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suitSnapshotsAndRestoresEachPersonsParts() {
        EditorActivity2 a = open(intent(0));
        int suit = app.suitIndex;
        tab(a, suit);
        pick(a.primaryViews, suit, 1);
        // Suit 1 sets four parts for A, in the order cloth, background, hobby, hat.
        assertEquals(asList("javascript:changeCloth(1010)", "javascript:changeBackground(1503)",
                "javascript:changeHobby(1201)", "javascript:changeHat(1101)"), RecordingWebView.last(4));
        pick(a.primaryViews, suit, 2);
        // A second suit keeps the snapshot taken before the first: cloth 1001, background 1501,
        // and no hobby or hat.
        assertArrayEquals(new int[] {1001, 1501, 0, 0}, app.savedSuitParts[0]);
        pick(a.primaryViews, suit, 0);
        // Suit 0 restores that snapshot by sending all four parts.
        assertEquals(asList("javascript:changeCloth(1001)", "javascript:changeBackground(1501)",
                "javascript:changeHobby(0)", "javascript:changeHat(0)"), RecordingWebView.last(4));

        personB(a);
        pick(a.secondaryViews, suit, 1);
        // For B only three suffixed calls are made and background is not sent, yet B's snapshot
        // still holds background 1501 beside B's own cloth 1011.
        assertEquals(asList("javascript:changeClothB(1010)", "javascript:changeHobbyB(1201)",
                "javascript:changeHatB(1101)"), RecordingWebView.last(3));
        assertArrayEquals(new int[] {1011, 1501, 0, 0}, app.savedSuitParts[1]);
        pick(a.secondaryViews, suit, 0);
        // Restoring B sends its saved cloth first.
        assertEquals("javascript:changeClothB(1011)", RecordingWebView.last(3).get(0));
    }

    @Test
    public void freeTextBubbleIsEscapedAndLimitedPerPerson() {
        EditorActivity2 a = open(intent(0));
        tab(a, app.bubbleIndex);
        pick(a.primaryViews, app.bubbleIndex, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativelayout_edittext).getVisibility());
        // Picking bubble 1 opens the text box and sends an empty text for A.
        assertEquals(asList("javascript:bubbl2eChangeA(1)", "javascript:bubbl2eEditA('')"), RecordingWebView.last(2));
        EditText text = a.findViewById(R.id.et_qipao);
        View send = a.findViewById(R.id.btn_qipao);
        text.setText("it's a\\b");
        send.performClick();
        // The typed text it's a\b, with one backslash, is sent as it\'s a\\b: the quote and the
        // backslash each gain a backslash.
        assertEquals("javascript:bubbl2eEditA('it\\'s a\\\\b')", RecordingWebView.last());
        text.setText("一二三四五六七八九十一二三四五");
        send.performClick();
        // Fifteen wide characters pass and are split into three lines of five, joined by &el&,
        // while sixteen trip the word limit.
        String fifteen = "javascript:bubbl2eEditA('一二三四五&el&六七八九十&el&一二三四五')";
        assertEquals(fifteen, RecordingWebView.last());
        text.setText("一二三四五六七八九十一二三四五六");
        send.performClick();
        assertEquals(a.getString(R.string.msg_words_limit), ShadowToast.getTextOfLatestToast());
        // Nine a's fill a line and each wide character then overflows into a new line, giving four
        // lines, so this is rejected and the last sent text stays the fifteen-character one.
        text.setText("aaaaaaaaa一aaaaaaa一aaaaaaa一");
        send.performClick();
        assertEquals(a.getString(R.string.msg_lines_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(fifteen, RecordingWebView.last());

        personB(a);
        pick(a.secondaryViews, app.bubbleIndex, 1);
        // Switching to B sends B's bubble 2 with empty text and then resends A's bubble 1 with A's
        // text, while A's stored bubble id reads -1.
        assertEquals(asList("javascript:bubbl2eChangeB(2)", "javascript:bubbl2eEditB('')",
                "javascript:bubbl2eChangeA(1)", fifteen), RecordingWebView.last(4));
        assertEquals(-1, app.currentValueIds[0][0][app.bubbleIndex]);
        text.setText("hi");
        send.performClick();
        assertEquals("javascript:bubbl2eEditB('hi')", RecordingWebView.last());
    }

    @Test
    public void colourForPersonBGoesToTheBFunction() {
        EditorActivity2 a = open(intent(0));
        personB(a);
        tab(a, app.hairColorIndex);
        pick(a.secondaryViews, app.hairColorIndex, 1);
        // Preset colour 1 is sent for B as a lowercase #rrggbb string.
        assertEquals("javascript:changeHairColorB('#8b4513')", RecordingWebView.last());
        pick(a.secondaryViews, app.hairColorIndex, 3);
        // Cell 3 opens the colour picker instead of sending a colour.
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_red)).setProgress(0x00);
        ((SeekBar) dialog.findViewById(R.id.seekbar_green)).setProgress(0x34);
        ((SeekBar) dialog.findViewById(R.id.seekbar_blue)).setProgress(0x56);
        dialog.findViewById(R.id.btn_color_ok).performClick();
        // Red 0x00, green 0x34 and blue 0x56 become #003456, two lowercase hex digits per channel,
        // stored only for B.
        assertEquals("javascript:changeHairColorB('#003456')", RecordingWebView.last());
        assertEquals("#003456", app.currentColors[0][1][app.hairColorIndex]);
        assertEquals("#202020", app.currentColors[0][0][app.hairColorIndex]);
    }

    @Test
    public void editModeAppliesSavedPersons() throws Exception {
        // Edit mode in mode 1 takes each person's parts from the JSON strings in person1 and
        // person2.
        Intent edit = intent(1).putExtra("editType", "edit")
                .putExtra("person1", person(112, "#daa520").toString())
                .putExtra("person2", person(113, "#8b4513").toString());
        open(edit);
        assertEquals(112, app.currentValueIds[1][0][app.hairIndex]);
        assertEquals(113, app.currentValueIds[1][1][app.hairIndex]);
        assertEquals("#daa520", app.currentColors[1][0][app.hairColorIndex]);
        JSONObject[] persons = initArgs();
        // The page's init call carries B's saved hair id and colour.
        assertEquals(113, persons[1].getJSONObject("hair").getInt("id"));
        assertEquals("#8b4513", persons[1].getJSONObject("hair").getString("color"));
    }

    private Intent intent(int mode) {
        return new Intent(app, EditorActivity2.class).putExtra("dmode", String.valueOf(mode))
                .putExtra("editType", "new");
    }

    /** Starts the editor and lets its page finish loading. */
    private EditorActivity2 open(Intent intent) {
        // Robolectric does not run the page, so onPageFinished is called by hand with the last
        // loaded URL, which sets off the activity's page-ready work.
        EditorActivity2 a = Robolectric.buildActivity(EditorActivity2.class, intent).setup().get();
        WebView web = a.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
        return a;
    }

    private JSONObject[] initArgs() throws Exception {
        String url = RecordingWebView.last();
        String head = "javascript:initTwoPerson(";
        assertTrue(url, url.startsWith(head));
        // The arguments are two JSON objects separated by a comma: nextValue reads the first,
        // nextClean consumes the comma, and nextValue reads the second; the closing parenthesis is
        // never read.
        JSONTokener args = new JSONTokener(url.substring(head.length()));
        JSONObject first = (JSONObject) args.nextValue();
        args.nextClean();
        return new JSONObject[] {first, (JSONObject) args.nextValue()};
    }

    /** The page's tap on person B. */
    private void personB(EditorActivity2 a) {
        WebView web = a.findViewById(R.id.webview);
        ((JavaScriptObject) shadowOf(web).getJavascriptInterface("myjsobj")).setPosition(1);
        idle();
    }

    private void tab(EditorActivity2 a, int index) {
        a.tabHost.getTabWidget().getChildAt(index).performClick();
        idle();
    }

    private void pick(List<View> grids, int tab, int position) {
        ((GridView) grids.get(tab)).performItemClick(null, position, position);
        idle();
    }

    private static JSONObject person(int hair, String hairColor) throws Exception {
        JSONObject p = new JSONObject();
        // Every listed part starts at id 0, face gets a colour, hair gets the given id and colour,
        // and background is 1502.
        for (String part : new String[] {"sexual", "face", "eyebrow", "eye", "mouth", "nose", "feature", "hat",
                "hobby", "cloth", "bdBubble", "glass", "express"}) {
            p.put(part, new JSONObject().put("id", 0));
        }
        p.getJSONObject("face").put("color", "#ffe0c8");
        p.put("hair", new JSONObject().put("id", hair).put("color", hairColor));
        return p.put("background", new JSONObject().put("id", 1502));
    }

    private static void idle() {
        // Runs only work already due on the main looper without advancing its clock; delayed work
        // needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
