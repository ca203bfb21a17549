/*
 * Robolectric tests for sending from the conversation screen through the stub server. Typed text
 * goes out as a chat stanza and is marked sent on the ack. An unreachable server leaves a failed
 * row with a resend mark that resends. A half-typed draft is stored and restored. A picked picture
 * is compressed, uploaded and sent as a link. setUp starts the Host and the open channel, and runs
 * services so the channel is up before any send. Results are read from the message store by type,
 * from server.received and server.files, and from the list rows.
 */
package com.miui.mipub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.miui.mipub.R;
import com.miui.mipub.host.Host;
import com.miui.mipub.mixin.forward.MipubChannelService;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.ui.controls.ViewDrawableSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import stubserver.StubServer;

/**
 * The tall screen keeps the sent rows attached as children, which the row lookups and the preview
 * scan depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SendTest {

    private Context context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server is kept so tests can read what it received and stored, and can switch it
        // unreachable.
        server = Host.start();
        context = RuntimeEnvironment.getApplication();
        MipubChannelService.startOpenChannel(context);
        // runServices returns after 1.5 s with no new service start, or at 10 s, whichever comes
        // first.
        Host.runServices(10000);
    }

    private ActivityController<MipubConversationActivity> open(String address) throws Exception {
        ConversationListTest.insert(address, 1, 1, "Welcome");
        Intent intent = new Intent(context, MipubConversationActivity.class)
                .putExtra("thread_id", MipubDbInfo.getOrCreateThreadId(context, address)).putExtra("mi_id", address);
        ActivityController<MipubConversationActivity> controller =
                Robolectric.buildActivity(MipubConversationActivity.class, intent).setup().windowFocusChanged(true);
        ConversationListTest.settle();
        return controller;
    }

    /** Taps Write when the service menu is shown, types the text and taps Send. */
    private static void type(MipubConversationActivity activity, String text) {
        // The Write button is shown only while the service menu replaces the editor.
        if (activity.findViewById(R.id.switch_edit_btn).isShown()) {
            activity.findViewById(R.id.switch_edit_btn).performClick();
        }
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText(text);
        activity.findViewById(R.id.send_button).performClick();
    }

    private int typeOf(String where) {
        // Only the first matching row counts. The method returns -1 when none match; the cursor
        // closes with the try block.
        try (Cursor c = context.getContentResolver().query(MipubMsgContract.CONTENT_URI, new String[]{"type"}, where, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void typedTextIsSentAndMarkedSentOnTheServersAck() throws Exception {
        MipubConversationActivity activity = open("101@xiaomi.com").get();
        // A nickname placeholder keeps one chip while the user types after it.
        EditText editor = (EditText) activity.findViewById(R.id.embedded_text_editor);
        // "Dear " is 5 characters, so the placeholder sits at index 5. After appending ",", the
        // text is 7 long, and exactly one ViewDrawableSpan must still cover index 5 to 6.
        editor.setText("Dear \uFFFF");
        editor.append(",");
        assertEquals(1, editor.getText().getSpans(5, 6, ViewDrawableSpan.class).length);
        // type calls setText, which replaces the placeholder text before sending.
        type(activity, "When does it rain?");
        Host.runServices(10000);
        // Type 2 is what the test name calls marked sent, reached only once the server's ack has
        // been handled.
        assertEquals(2, typeOf("mx_content = 'When does it rain?'"));
        assertTrue(ConversationListTest.texts(activity.pullListView, new ArrayList<String>()).contains("When does it rain?"));
        // Each received entry is a raw XML stanza; both the body and the to address must appear in
        // the same one.
        assertTrue(server.received.stream().anyMatch(xml -> xml.contains("<body>When does it rain?</body>") && xml.contains("to=\"101@xiaomi.com\"")));
    }

    @Test
    public void aTextThatCannotReachTheServerFailsAndIsResent() throws Exception {
        MipubConversationActivity activity = open("102@xiaomi.com").get();
        // The flag is set before typing, so the first attempt fails.
        server.unreachable = true;
        type(activity, "Card blocked?");
        Host.runServices(8000);
        // Type 5 is the failed state, which the resend mark below goes with.
        assertEquals(5, typeOf("mx_content = 'Card blocked?'"));
        // rowOf returns a child index, which is why it is passed to getChildAt.
        View row = activity.pullListView.getChildAt(ConversationScreenTest.rowOf(activity.pullListView, "Card blocked?"));
        assertTrue("the resend mark", row.findViewById(R.id.sendfailed).isShown());

        // The server is made reachable before the tap, so the resend can succeed and move the type
        // to 2.
        server.unreachable = false;
        row.findViewById(R.id.sendfailed).performClick();
        Host.runServices(10000);
        assertEquals(2, typeOf("mx_content = 'Card blocked?'"));
        assertTrue(server.received.stream().anyMatch(xml -> xml.contains("Card blocked?")));
    }

    @Test
    public void aDraftSurvivesLeavingAndComingBack() throws Exception {
        ActivityController<MipubConversationActivity> first = open("103@xiaomi.com");
        ((EditText) first.get().findViewById(R.id.embedded_text_editor)).setText("half a thought");
        // Pausing and stopping (leaving the screen) stores the draft; destroy waits until the
        // stored state has been checked.
        first.pause().stop();
        Host.runServices(3000);
        long threadId = MipubDbInfo.getOrCreateThreadId(context, "103@xiaomi.com");
        // Type 3 is the draft state; the thread filter makes sure the draft belongs to this
        // thread.
        assertEquals(3, typeOf("thread_id = " + threadId + " AND mx_content = 'half a thought'"));
        try (Cursor c = context.getContentResolver().query(MipubDbInfo.CONVERSATIONS_URI, new String[]{"has_draft"}, "_id = " + threadId, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        first.destroy();

        Intent intent = new Intent(context, MipubConversationActivity.class).putExtra("thread_id", threadId).putExtra("mi_id", "103@xiaomi.com");
        // A new instance on the same thread must load the draft back into the editor.
        MipubConversationActivity second = Robolectric.buildActivity(MipubConversationActivity.class, intent).setup().get();
        assertEquals("half a thought", ((EditText) second.findViewById(R.id.embedded_text_editor)).getText().toString());
    }

    @Test
    public void aPictureIsAttachedFromTheEditPanelCompressedUploadedAndSent() throws Exception {
        File picture = new File(context.getCacheDir(), "PHOTO.PNG");
        // Scattered opaque pixels keep the PNG from shrinking to almost nothing, so the size check
        // has a real file to beat. The largest colour value, 2399×31 + 1799×17 = 104952, fits in
        // the RGB bits under the 0xFF alpha.
        Bitmap bitmap = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 2400; x += 7) {
            for (int y = 0; y < 1800; y += 5) {
                bitmap.setPixel(x, y, 0xFF000000 | (x * 31 + y * 17));
            }
        }
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MipubConversationActivity activity = open("101@xiaomi.com").get();
        activity.findViewById(R.id.switch_edit_btn).performClick();
        activity.findViewById(R.id.attach_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The attach dialog's first item must be the image choice; it is then clicked.
        assertEquals(context.getString(R.string.attach_image), dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker result is delivered as RESULT_OK with the file's uri, as a gallery would
        // return it.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The loop waits at most 200 rounds, each 50 ms of main-looper time and 25 ms of wall
        // time. It stops as soon as the working message holds the attachment.
        for (int i = 0; i < 200 && !activity.getWorkingMessage().hasAttachment(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue(activity.getWorkingMessage().hasAttachment());
        activity.findViewById(R.id.send_button).performClick();
        Host.runServices(15000);

        // The picture upload is the first stored file whose path starts with /yp/; null means
        // nothing was uploaded.
        byte[] stored = server.files.entrySet().stream().filter(e -> e.getKey().startsWith("/yp/"))
                .map(java.util.Map.Entry::getValue).findFirst().orElse(null);
        assertTrue("the server holds the picture", stored != null && stored.length > 0);
        // The upload must be at most 300 KiB and smaller than the original PNG.
        assertTrue("compressed", stored.length <= 300 * 1024 && stored.length < picture.length());
        // The Java string "\\/yp\\/" matches \/yp\/, the escaped-slash form the link takes inside
        // the stanza.
        assertTrue(server.received.stream().anyMatch(xml -> xml.contains("xm:chat_att") && xml.contains("filelink") && xml.contains("\\/yp\\/")));
        // The row with mx_type 3 must reach type 2, the same state as a sent text.
        try (Cursor c = context.getContentResolver().query(MipubMsgContract.CONTENT_URI, new String[]{"type"}, "mx_type = 3", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
        }
        boolean shown = false;
        for (int i = 0; i < activity.pullListView.getChildCount(); i++) {
            View preview = activity.pullListView.getChildAt(i).findViewById(R.id.attachment_preview);
            // At least one row must show its attachment preview.
            shown |= preview != null && preview.isShown();
        }
        assertTrue("the sent picture's row", shown);
    }
}
