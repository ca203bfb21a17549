/*
 * Robolectric tests with native graphics, so pictures are really decoded and sized. The first test
 * follows a picture from start to finish. A message is queued on the `StubServer` and delivered
 * once the channel opens and services run. The list opens the thread showing Metro Bank, and a tap
 * on the picture row starts `ImageViewActivity`, whose bars, info panel, share and save are each
 * checked. Each step builds the next activity from the intent the previous one recorded, so the
 * steps must run in this order. The second test loads a local 300x200 PNG through `MediaLoader` as
 * a 100x100 `Thumb` and checks the resulting drawable.
 */
package com.miui.mipub.ui;

import static com.miui.mipub.ui.ConversationListTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.host.Host;
import com.miui.mipub.mixin.forward.MipubChannelService;
import com.miui.mipub.ui.controls.ImageViewer.ImageNavigatorView;
import com.miui.mipub.ui.cvlist.ConversationListActivity;
import com.miui.mipub.ui.loader.MediaLoader;
import com.miui.mipub.ui.loader.Thumb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    @Test
    public void theFirstPictureOpenedFromAThreadIsShownDescribedSharedAndSaved() throws Exception {
        StubServer server = Host.start();
        Context context = RuntimeEnvironment.getApplication();
        JSONObject pic = new JSONObject().put("mimetype", "image/png").put("reallink", server.mediaUrl("bank.png"));
        // As with picture() in ConversationScreenTest, the pic value is the picture object
        // serialised to a string.
        server.queueMessage(102, "", new JSONObject().put("kind", 2).put("display", 2)
                .put("entry", new JSONObject().put("content", "New card design").put("pic", pic.toString())));
        MipubChannelService.startOpenChannel(context);
        Host.runServices(10000);
        // From the launcher's list, as a user opens it.
        ConversationListActivity home = Robolectric.buildActivity(ConversationListActivity.class).setup().windowFocusChanged(true).get();
        Host.runServices(5000);
        ListView rows = (ListView) home.findViewById(android.R.id.list);
        int r = ConversationScreenTest.rowOf(rows, "Metro Bank");
        // Converts the child index to an adapter position inline, the same way
        // ConversationScreenTest.tap does.
        rows.performItemClick(rows.getChildAt(r), rows.getFirstVisiblePosition() + r, rows.getItemIdAtPosition(rows.getFirstVisiblePosition() + r));
        // The list records the thread intent on its shadow; that intent is replayed to build the
        // thread screen.
        Intent openThread = shadowOf(home).getNextStartedActivity();
        MipubConversationActivity thread = Robolectric.buildActivity(MipubConversationActivity.class, openThread)
                .setup().windowFocusChanged(true).get();
        settle();
        ListView list = thread.pullListView;
        int child = ConversationScreenTest.rowOf(list, "New card design");
        // Passes 0 as the item id rather than the adapter's id.
        list.performItemClick(list.getChildAt(child), list.getFirstVisiblePosition() + child, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        settle();
        ImageNavigatorView gallery = (ImageNavigatorView) activity.findViewById(R.id.full_image_gallery);
        // The first gallery page is expected to hold a decoded bitmap, not a placeholder.
        assertTrue(((ImageView) gallery.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        // When the viewer's data changes, the gallery makes the page again, and it shows the picture.
        ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
        settle();
        assertTrue(((ImageView) gallery.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        // A tap on the picture shows the bars.
        long t = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.operation_bar).getVisibility());

        activity.findViewById(R.id.image_info_iv).performClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_info).getVisibility());
        // The info panel is expected to give the served picture's pixel size, 48x48, and a byte
        // size ending in " B".
        assertEquals("Size: 48x48", ((TextView) activity.findViewById(R.id.image_width_height)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.image_size)).getText().toString().endsWith(" B"));

        activity.findViewById(R.id.share_iv).performClick();
        settle();
        // Sharing goes through a chooser; the real ACTION_SEND intent is its EXTRA_INTENT, and its
        // stream must name a non-empty file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        activity.findViewById(R.id.save_btn).performClick();
        settle();
        // A dialog reports the save; its message must not be the copy_to_sdcard_fail text.
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertNotEquals(context.getString(R.string.copy_to_sdcard_fail), message);
        // The saved path is everything after the first " to " in the message; its file length must
        // equal the bytes the server holds for bank.png.
        String saved = message.substring(message.indexOf(" to ") + 4);
        assertEquals(server.files.get("/media/bank.png").length, new File(saved).length());
        // The path must end in a single .png, never a doubled extension.
        assertTrue(saved, saved.endsWith(".png") && !saved.endsWith(".png.png"));
    }

    @Test
    public void aLocalThumbnailShowsOnTheFirstLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes a 300x200 PNG into the cache directory to act as a local file.
        File local = new File(context.getCacheDir(), "sent.png");
        try (FileOutputStream out = new FileOutputStream(local)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(context);
        // Requests a 100x100 thumb of the local file, with the default attachment drawable as
        // placeholder.
        MediaLoader.getInstance(context).load(view, new Thumb(local.getAbsolutePath(), "image/png", false, 100, 100),
                R.drawable.message_attachment_default);
        settle();
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        // The 300-px-wide source is expected to be scaled down to 100 px wide, the width the Thumb
        // asks for.
        assertEquals(100, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
