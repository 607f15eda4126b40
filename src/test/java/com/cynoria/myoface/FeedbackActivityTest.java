/*
 * Drives the feedback screen end to end under Robolectric against local FeedbackServer instances,
 * and checks the fields and image the server receives and the toast each outcome shows. Each test
 * picks a picture through a faked gallery result and types text. It then points the screen at a
 * server through the myoface.feedback.url system property and presses upload. The upload answers
 * off the main thread, so answer() polls while idling the main looper until the screen finishes.
 * Servers made through server() are kept in a list so stopServers can stop them after every test.
 */
package com.cynoria.myoface;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import feedbackserver.FeedbackServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackActivityTest {

    private final List<FeedbackServer> servers = new ArrayList<FeedbackServer>();

    private FeedbackServer server(long maxImageBytes, long minIntervalMillis) throws IOException {
        // maxImageBytes and minIntervalMillis set the limits the server enforces; the tests below
        // use them to provoke its too-large and too-frequent answers.
        FeedbackServer server = new FeedbackServer(0, maxImageBytes, minIntervalMillis, null);
        servers.add(server);
        return server;
    }

    @After
    public void stopServers() {
        for (FeedbackServer server : servers) {
            server.stop();
        }
        // Clears the URL so a later test never posts to a server that was stopped here.
        System.clearProperty("myoface.feedback.url");
    }

    /** Opens the screen, picks a 300x150 picture through the gallery intent and types the text. */
    private FeedbackActivity pickAndType(String text) {
        // Granted before the screen is built so picking and saving start with the permission; the
        // permission test revokes it afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.btn_feedback_select).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300x150 PNG; the upload test expects it scaled to 200x100, since 300 to 200 is a
        // factor of 2/3 and 150 times 2/3 is 100.
        Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The supplier builds a new stream on each call, so the picture can be opened more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png.toByteArray()));
        // Hands the picked URI back to the screen as the gallery's OK result for the very intent
        // it started.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ((EditText) activity.findViewById(R.id.edittext_feedback_text)).setText(text);
        return activity;
    }

    /** Presses upload and waits until the answer has closed the screen; returns the toast. */
    private String upload(FeedbackActivity activity, String url) throws InterruptedException {
        System.setProperty("myoface.feedback.url", url);
        activity.findViewById(R.id.btn_feedback_upload).performClick();
        return answer(activity);
    }

    /** Waits until the answer has closed the screen; returns the toast. */
    private String answer(FeedbackActivity activity) throws InterruptedException {
        // Polls for up to 20 seconds; each pass sleeps so the upload thread can run, then idles
        // the main looper so anything it posted, such as the toast and finish, actually executes.
        for (long end = System.currentTimeMillis() + 20000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here rather than reading a stale toast when no answer arrived in time.
        assertTrue("no answer reached the screen", activity.isFinishing());
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void uploadsPickedImageAndTextToTheFeedbackServer() throws Exception {
        // A 1 MiB image limit and no interval limit, so this upload is accepted.
        FeedbackServer server = server(1 << 20, 0);
        FeedbackActivity activity = pickAndType("很好用");

        assertEquals("上传成功，感谢您的反馈", upload(activity, server.url()));

        // Exactly one post reached the server, carrying the typed text and the fixed platform,
        // version and type fields checked below.
        assertEquals(1, server.received().size());
        FeedbackServer.Feedback feedback = server.received().get(0);
        assertEquals("很好用", feedback.fields.get("condata"));
        assertEquals("1", feedback.fields.get("platform"));
        // sysversion is Build.VERSION.SDK as Robolectric reports it.
        assertEquals(Build.VERSION.SDK, feedback.fields.get("sysversion"));
        assertEquals("1.0", feedback.fields.get("appversion"));
        assertEquals("23", feedback.fields.get("elemtype"));
        // The picked picture, scaled to 200 px, saved where saveBitmap puts it and sent as is.
        Bitmap sent = BitmapFactory.decodeByteArray(feedback.image, 0, feedback.image.length);
        assertEquals(200, sent.getWidth());
        assertEquals(100, sent.getHeight());
        // The bytes on the wire equal the file on disk, so the server got the saved file unchanged
        // rather than a new encoding of it.
        assertArrayEquals(java.nio.file.Files.readAllBytes(
                new java.io.File(activity.getStorageDirectory(), "temp_upload.png").toPath()), feedback.image);
    }

    @Test
    public void uploadWaitsUntilTheStoragePermissionIsGranted() throws Exception {
        FeedbackServer server = server(1 << 20, 0);
        FeedbackActivity activity = pickAndType("后来才允许");
        // Revoked after picking, so only the upload step finds the permission missing and has to
        // ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.setProperty("myoface.feedback.url", server.url());
        activity.findViewById(R.id.btn_feedback_upload).performClick();
        // Waits up to 5 seconds for the screen to ask for the permission, since the request may
        // come after other work started by the click.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(activity).getLastRequestedPermission() == null
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        Thread.sleep(300); // the user takes a moment to answer the system's question
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer a permission request by itself, so the grant is delivered by
        // hand with the request code the shadow recorded.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The upload resumes once the grant arrives and ends with the success toast.
        assertEquals("上传成功，感谢您的反馈", answer(activity));
        assertEquals("后来才允许", server.received().get(0).fields.get("condata"));
    }

    @Test
    public void serverAnswersAndFailuresGiveTheirToasts() throws Exception {
        // A 10-byte limit is smaller than the PNG of the picture, so the server rejects it as too
        // large.
        assertEquals("图片太大，请压缩图片后重试", upload(pickAndType("a"), server(10, 0).url()));

        // A 60-second minimum interval: the first upload succeeds and a second one within the same
        // test is refused.
        FeedbackServer slow = server(1 << 20, 60000);
        assertEquals("上传成功，感谢您的反馈", upload(pickAndType("a"), slow.url()));
        assertEquals("上传太频繁，请稍后重试", upload(pickAndType("b"), slow.url()));
        // The refused upload never reached the server's list.
        assertEquals(1, slow.received().size());

        FeedbackServer closed = server(1 << 20, 0);
        // Stopped before use, so the request cannot connect and the screen shows its busy message.
        closed.stop();
        assertEquals("服务器繁忙，请稍后重试", upload(pickAndType("c"), closed.url()));
    }

    @Test
    public void noImageOrNoNetworkStopsBeforeUploading() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Without a picked picture the screen stops at the choose-a-picture toast.
        activity.findViewById(R.id.btn_feedback_upload).performClick();
        assertEquals("请选择图片！", ShadowToast.getTextOfLatestToast().toString());

        activity = pickAndType("x");
        // With no active network the upload is refused before any request is made, and the screen
        // stays open.
        shadowOf((ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_feedback_upload).performClick();
        assertEquals("网络未连接，请连接网络", ShadowToast.getTextOfLatestToast().toString());
        assertTrue(!activity.isFinishing());
    }
}
