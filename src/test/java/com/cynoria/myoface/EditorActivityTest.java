/*
 * Drives the single-person editor, EditorActivity, under Robolectric with RecordingWebView
 * capturing each javascript: URL it loads. The first index of the application's selectedIds and
 * selectedColors is row 0 for male and row 1 for female in these tests, and the second is the
 * category index. start opens the editor with its extras and finishes the page load by hand. tap
 * switches tab through its indicator and clicks a real grid cell. files and newPng find the single
 * PNG that a save or share adds to FileUtils.cameraDir and delete it, leaving the folder as it was
 * found.
 */
package com.cynoria.myoface;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TabWidget;

import com.cynoria.util.FileUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

    private BasicDataApplication app;

    @Before
    public void setUp() {
        RecordingWebView.urls.clear();
        app = (BasicDataApplication) RuntimeEnvironment.getApplication();
        // The settings test sets this static flag to true; resetting it keeps the other tests from
        // starting with the first-visit guide.
        BasicData.isNeverEnterEditorActivity = false;
    }

    private EditorActivity start(String editType, String sex, String person) {
        Intent i = new Intent(app, EditorActivity.class).putExtra("editType", editType)
                .putExtra("sexualType", sex).putExtra("person", person);
        EditorActivity a = Robolectric.buildActivity(EditorActivity.class, i).setup().get();
        WebView wv = a.findViewById(R.id.webview);
        // Since setUp cleared the list, urls.get(0) is the first URL loaded, the headEdit.html
        // page.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, RecordingWebView.urls.get(0));
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject initFace() throws Exception {
        String init = RecordingWebView.last();
        assertTrue(init, init.startsWith("javascript:initHeadEdit({"));
        // Takes everything between the first parenthesis and the final character, the closing
        // parenthesis, as one JSON object.
        return new JSONObject(init.substring(init.indexOf('(') + 1, init.length() - 1));
    }

    /** Switches tab as a user does (its indicator) and taps a cell of that tab's grid. */
    private static void tap(EditorActivity a, int tab, int pos) {
        ((TabWidget) a.findViewById(android.R.id.tabs)).getChildAt(tab).performClick();
        idle();
        GridView gv = (GridView) a.gridViews.get(tab);
        // Passes the real child view at pos, whose background highlighted() later reads.
        gv.performItemClick(gv.getChildAt(pos), pos, pos);
        idle();
    }

    private static boolean highlighted(EditorActivity a, int tab, int pos) {
        View cell = ((GridView) a.gridViews.get(tab)).getChildAt(pos);
        // Throws ClassCastException if the cell background is not a ColorDrawable.
        return ((ColorDrawable) cell.getBackground()).getColor() == a.getColor(R.color.gridview_selected_green);
    }

    private static void bubble(EditorActivity a, String text) {
        ((EditText) a.findViewById(R.id.et_qipao)).setText(text);
        a.findViewById(R.id.btn_qipao).performClick();
    }

    private static List<String> files(File dir) {
        // A missing folder reads as empty; copying into an ArrayList lets newPng call removeAll,
        // which the fixed-size Arrays.asList list does not allow.
        return new ArrayList<>(Arrays.asList(dir.exists() ? dir.list() : new String[0]));
    }

    /** The one file added to dir since before, checked to be a PNG, then deleted. */
    private static File newPng(File dir, List<String> before) throws Exception {
        List<String> now = files(dir);
        now.removeAll(before);
        assertEquals(1, now.size());
        File f = new File(dir, now.get(0));
        // Arrays.copyOf pads with zeros when the file is shorter than 8 bytes, so a short file
        // fails the signature check instead of throwing.
        byte[] head = Arrays.copyOf(Files.readAllBytes(f.toPath()), 8);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);
        assertTrue(f.delete());
        return f;
    }

    @Test
    public void newFaceIsSentToPageAndTapStoresHighlightsAndSendsChoice() throws Exception {
        EditorActivity a = start("new", "male", null);
        assertEquals("file:///android_asset/headEdit.html", RecordingWebView.urls.get(0));
        JSONObject face = initFace();
        assertEquals(1, face.getJSONObject("sexual").getInt("id"));
        assertEquals(101, face.getJSONObject("hair").getInt("id"));
        assertEquals("#202020", face.getJSONObject("hair").getString("color"));

        tap(a, app.glassIndex, 2);
        // Glass cell 2 stores 902 in the male row and sends it to the page.
        assertEquals(902, app.selectedIds[0][app.glassIndex]);
        assertEquals("javascript:changeGlass(902)", RecordingWebView.last());
        assertTrue(highlighted(a, app.glassIndex, 2));
        assertFalse(highlighted(a, app.glassIndex, 0));
    }

    @Test
    public void saveWritesPngAndRecordAndShareOpensChooser() throws Exception {
        File camera = new File(FileUtils.cameraDir);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // type 1 is male and type 2 female; the record type matches it, and personTagA's sexual id
        // is 2 - type, so male gives 1 and female 0.
        for (int type = 1; type <= 2; type++) {
            EditorActivity a = start("new", type == 1 ? "male" : "female", null);
            List<String> before = files(camera);
            a.findViewById(R.id.btnSave).performClick();
            idle();
            File png = newPng(camera, before);
            // The toast text is the picture_path label followed by the new file's path.
            assertEquals(a.getString(R.string.picture_path) + png.getPath(), ShadowToast.getTextOfLatestToast());
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
            JSONObject rec = app.getRecordStore().findRecord(type);
            assertEquals(type, rec.getInt("type"));
            assertEquals(2 - type, rec.getJSONObject("personTagA").getJSONObject("sexual").getInt("id"));

            before = files(camera);
            a.findViewById(R.id.btnShare).performClick();
            // Share writes its own PNG, with no idle needed, and the chooser's stream URI ends
            // with that file's name.
            png = newPng(camera, before);
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(png.getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        }
    }

    @Test
    public void shareWithStorageUnmountedSendsNoEarlierPng() throws Exception {
        File camera = new File(FileUtils.cameraDir);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditorActivity a = start("new", "male", null);
        List<String> before = files(camera);
        a.findViewById(R.id.btnSave).performClick();
        idle();
        newPng(camera, before);
        // With storage reported unmounted, share must start nothing rather than reuse the PNG just
        // saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        a.findViewById(R.id.btnShare).performClick();
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void withoutStoragePermissionSaveAndShareShowDeniedToastAndWriteNothing() {
        File camera = new File(FileUtils.cameraDir);
        String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm[0], true);
        EditorActivity a = start("new", "male", null);
        List<String> before = files(camera);
        for (int button : new int[]{R.id.btnSave, R.id.btnShare}) {
            // Reset so each assertion sees this button's toast, not the previous one.
            ShadowToast.reset();
            a.findViewById(button).performClick();
            assertArrayEquals(perm, shadowOf(a).getLastRequestedPermission().requestedPermissions);
            // Answers with request code 1 and result -1, the value of PERMISSION_DENIED.
            a.onRequestPermissionsResult(1, perm, new int[]{-1});
            assertEquals(a.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());
        }
        // Neither button wrote a file.
        assertEquals(before, files(camera));
        // Drains every started activity; none may be a chooser.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, i.getAction()); // only the permission requests
        }
    }

    @Test
    public void bubbleTextLimitsWrappingEscapingAndFreeTextBubble() {
        EditorActivity a = start("new", "male", null);
        tap(a, app.bubbleIndex, 1); // the free-text bubble (-1) opens the text box
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativelayout_edittext).getVisibility());
        assertEquals(Arrays.asList("javascript:changeBubble(-1)", "javascript:bubbleEdit('')"), RecordingWebView.last(2));

        // Rejected texts must send nothing, which the unchanged URL count checks.
        int sent = RecordingWebView.urls.size();
        bubble(a, "abcdefghijklmnopqrstuvwxyz01234"); // 31 units
        // Thirty-one ASCII units exceed the limit, and so do sixteen wide characters at two units
        // each.
        assertEquals(a.getString(R.string.msg_words_limit), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        bubble(a, "一二三四五六七八九十一二三四五六"); // 32 units
        assertEquals(a.getString(R.string.msg_words_limit), ShadowToast.getTextOfLatestToast());
        bubble(a, "a一二三四五六七八九a一二三四五"); // 30 units on 4 lines
        // Lines wrap at ten units: a plus four wide characters make 9 and the next would make 11,
        // so the lines hold 9, 10, 9 and 2 units, one line too many.
        assertEquals(a.getString(R.string.msg_lines_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, RecordingWebView.urls.size());

        bubble(a, "abcdefghijk");
        // Eleven ASCII characters wrap after the tenth, with the lines joined by &el&.
        assertEquals("javascript:bubbleEdit('abcdefghij&el&k')", RecordingWebView.last());
        bubble(a, "一二三四五六七八九十一二三四五");
        assertEquals("javascript:bubbleEdit('一二三四五&el&六七八九十&el&一二三四五')", RecordingWebView.last());
        bubble(a, "it's a\\b");
        assertEquals("javascript:bubbleEdit('it\\'s a\\\\b')", RecordingWebView.last());

        tap(a, app.bubbleIndex, 2);
        assertEquals("javascript:changeBubble(1401)", RecordingWebView.last());
        // A preset bubble hides the text box, and going back to the free-text bubble resends the
        // last text.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.relativelayout_edittext).getVisibility());
        tap(a, app.bubbleIndex, 1);
        assertEquals("javascript:bubbleEdit('it\\'s a\\\\b')", RecordingWebView.last());
    }

    private static List<String> suit(int cloth, int background, int hobby, int hat) {
        return Arrays.asList("javascript:changeCloth(" + cloth + ")", "javascript:changeBackground(" + background + ")",
                "javascript:changeHobby(" + hobby + ")", "javascript:changeHat(" + hat + ")");
    }

    @Test
    public void suitSavesPartsOnceAndNoneRestoresThem() {
        EditorActivity a = start("new", "male", null);
        tap(a, app.hobbyIndex, 2);
        tap(a, app.suitIndex, 1);
        // Hobby cell 2 was picked first, so the snapshot taken at the first suit holds hobby 1202.
        assertEquals(suit(1010, 1503, 1201, 1101), RecordingWebView.last(4));
        assertTrue(highlighted(a, app.suitIndex, 1));
        tap(a, app.suitIndex, 2); // keeps the first snapshot
        assertEquals(suit(1010, 1502, 1202, 1102), RecordingWebView.last(4));
        tap(a, app.suitIndex, 0);
        // Suit 0 restores that snapshot (cloth 1001, background 1501, hobby 1202, no hat), and the
        // suit selection goes back to 0.
        assertEquals(suit(1001, 1501, 1202, 0), RecordingWebView.last(4));
        assertEquals(0, app.selectedIds[0][app.suitIndex]);
    }

    @Test
    public void presetAndPickedColoursAreSentAsRgb() {
        EditorActivity a = start("new", "female", null);
        tap(a, app.faceColorIndex, 2);
        // Face colour cell 2 sends a preset as a lowercase #rrggbb string.
        assertEquals("javascript:changeFaceColor('#d2a679')", RecordingWebView.last());
        tap(a, app.hairColorIndex, 1);
        assertEquals("javascript:changeHairColor('#8b4513')", RecordingWebView.last());
        assertEquals("#8b4513", app.selectedColors[1][app.hairColorIndex]);

        int sent = RecordingWebView.urls.size();
        tap(a, app.hairColorIndex, 3); // "select" opens the picker and sends nothing yet
        assertEquals(sent, RecordingWebView.urls.size());
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        int[] bars = {R.id.seekbar_red, R.id.seekbar_green, R.id.seekbar_blue};
        int[] rgb = {0x00, 0xab, 0x04};
        for (int i = 0; i < 3; i++) {
            ((SeekBar) picker.findViewById(bars[i])).setProgress(rgb[i]);
        }
        picker.findViewById(R.id.btn_color_ok).performClick();
        idle();
        // Red 0x00, green 0xab and blue 0x04 give #00ab04.
        assertEquals("javascript:changeHairColor('#00ab04')", RecordingWebView.last());
        assertEquals("#00ab04", app.selectedColors[1][app.hairColorIndex]);
        // The highlight moves from the preset cell to the picker cell.
        assertTrue(highlighted(a, app.hairColorIndex, 3));
        assertFalse(highlighted(a, app.hairColorIndex, 1));
    }

    @Test
    public void changingEyebrowEyeMouthOrNoseResetsExpression() {
        EditorActivity a = start("new", "male", null);
        String[] names = {"Eyebrow", "Eye", "Mouth", "Nose"};
        // Relies on eyebrowIndex through noseIndex being consecutive, in the same order as names.
        for (int tab = app.eyebrowIndex; tab <= app.noseIndex; tab++) {
            tap(a, app.expressIndex, 1);
            tap(a, tab, 2);
            assertEquals(0, app.selectedIds[0][app.expressIndex]);
            // Expression is reset to 0 and sent before the changed part.
            assertEquals(Arrays.asList("javascript:changeExpress(0)",
                    "javascript:change" + names[tab - app.eyebrowIndex] + "(" + app.selectedIds[0][tab] + ")"), RecordingWebView.last(2));
        }
        tap(a, app.expressIndex, 1);
        tap(a, app.hatIndex, 1);
        // A hat change leaves expression 1301 in place.
        assertEquals(1301, app.selectedIds[0][app.expressIndex]);
    }

    @Test
    public void editModeLoadsTheRecordedFace() throws Exception {
        // org.json accepts the unquoted keys and single-quoted strings used here.
        String person = "{sexual:{id:0},hair:{id:112,color:'#123456'},face:{id:203,color:'#abcdef'},eyebrow:{id:402},"
                + "eye:{id:503},mouth:{id:602},nose:{id:703},feature:{id:801},hat:{id:1102},background:{id:1502},"
                + "hobby:{id:1201},cloth:{id:1012},bubble:{id:1401},glass:{id:902},express:{id:1302}}";
        start("edit", "female", person);
        // category order; the colour slots (1, 3) keep no id; bubble and suit always start at 0
        assertArrayEquals(new int[]{112, 0, 203, 0, 402, 503, 602, 703, 801, 902, 1012, 1102, 1201, 1302, 0, 1502, 0},
                app.selectedIds[1]);
        assertEquals("#123456", app.selectedColors[1][app.hairColorIndex]);
        assertEquals("#abcdef", app.selectedColors[1][app.faceColorIndex]);
        // The loaded face colour is also passed to the page's init call.
        assertEquals("#abcdef", initFace().getJSONObject("face").getString("color"));
    }

    @Test
    public void settingsSoundSwitchAndFirstVisitGuide() {
        BasicData.isSoundOn = true;
        BasicData.isNeverEnterEditorActivity = true;
        EditorActivity a = start("new", "male", null);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences config = app.getSharedPreferences("config", 0);
        View guide = a.findViewById(R.id.relativelayout_userlearn);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertFalse(BasicData.isNeverEnterEditorActivity);
        // Opening the editor once clears the first-visit flag and stores 0 under
        // NeverEnteredEditorActivity.
        assertEquals(0, config.getInt("NeverEnteredEditorActivity", -1));
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());

        a.findViewById(R.id.btnSettings).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativelayout_settings).getVisibility());
        // Sound starts on, so the first press turns it off and stores 0, and the second turns it
        // back on and stores 1.
        for (int on = 0; on <= 1; on++) {
            a.findViewById(R.id.button_settings_soundswitch).performClick();
            assertEquals(on == 1, BasicData.isSoundOn);
            assertEquals(on, config.getInt("SwitchSoundOn", -1));
        }
    }
}
