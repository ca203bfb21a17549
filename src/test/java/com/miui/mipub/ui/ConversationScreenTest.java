/*
 * Robolectric tests for the single-thread screen, run on a tall 400x1600 dp screen so many rows
 * fit at once. Each test writes message rows with explicit dates and JSON extensions through
 * `insert` and `kind`, then opens `MipubConversationActivity` for that thread through `open`. It
 * then drives taps, touches and swipes on the list and checks the shown texts, the started
 * intents, the adapter count and the thread's unread count. `rowOf` and `tap` search only the
 * list's current child views, so a row scrolled out of view cannot be found. `setUp` runs before
 * each test and keeps the `StubServer` that `Host.start` returns, which supplies the media URLs.
 */
package com.miui.mipub.ui;

import static com.miui.mipub.ui.ConversationListTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.widget.ListView;

import com.miui.mipub.host.Host;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubMsgContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ConversationScreenTest {

    private Context context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Unlike ConversationListTest.insert, the caller sets the date and the whole mx_extension, so
     * the order of rows within a test is fixed by the dates given; the thread id is returned so
     * the test can open the thread it filled.
     */
    private long insert(String address, int type, int read, String body, String extension, long date) {
        long threadId = MipubDbInfo.getOrCreateThreadId(context, address);
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("address", address);
        values.put("type", type);
        values.put("date", date);
        values.put("read", read);
        values.put("snippet", body);
        values.put("mx_content", body);
        values.put("mx_extension", extension);
        context.getContentResolver().insert(MipubMsgContract.CONTENT_URI, values);
        return threadId;
    }

    /**
     * Builds an extension object with keys kind, display and entry, adding articles only when
     * non-null; for example kind(1, 1, {content: "x"}, null) holds kind 1, display 1 and that
     * entry.
     */
    private static String kind(int kind, int display, JSONObject entry, JSONArray articles) throws Exception {
        JSONObject ext = new JSONObject().put("kind", kind).put("display", display).put("entry", entry);
        if (articles != null) {
            ext.put("articles", articles);
        }
        return ext.toString();
    }

    /**
     * Returned as a JSON string, so put("pic", picture()) nests it as a string value, not an
     * object; the thumbnail URL keeps the literal ${w} and ${h} placeholders.
     */
    private String picture() throws Exception {
        return new JSONObject().put("mimetype", "image/png").put("reallink", server.mediaUrl("weather.png"))
                .put("thumbnail", server.mediaUrl("weather.png") + "?w=${w}&h=${h}&thumb=1").toString();
    }

    private MipubConversationActivity open(long threadId, String address) throws Exception {
        Intent intent = new Intent(context, MipubConversationActivity.class)
                .putExtra("thread_id", threadId).putExtra("mi_id", address).putExtra("open_cv_from", "cvlist");
        // The system gives the shown window the focus.
        MipubConversationActivity activity = Robolectric.buildActivity(MipubConversationActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        // Lets the message list load before the activity is handed back.
        settle();
        return activity;
    }

    /**
     * Returns an index among the list's current children, not an adapter position; throws an
     * AssertionError naming the text when no child shows it.
     */
    static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ConversationListTest.texts(list.getChildAt(i), new ArrayList<String>()).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not shown");
    }

    private static void tap(ListView list, String text) {
        int child = rowOf(list, text);
        // Adds the first visible position to turn a child index into an adapter position, e.g.
        // child 2 with first visible 5 is position 7, whose adapter id is passed along.
        int position = list.getFirstVisiblePosition() + child;
        list.performItemClick(list.getChildAt(child), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void showsEveryKindOfMessageAndOpensLinksAndPictures() throws Exception {
        // Dates start a minute back and step by one second, fixing the order: link text, picture,
        // articles, then the reply.
        long now = System.currentTimeMillis() - 60000;
        String link = "Forecast at http://weather.example/today";
        long threadId = insert("101@xiaomi.com", 1, 0, link, kind(1, 1, new JSONObject().put("content", link), null), now);
        // The body is empty, so the row's visible "Radar" can come only from the entry content.
        insert("101@xiaomi.com", 1, 0, "", kind(2, 2, new JSONObject().put("content", "Radar").put("pic", picture()), null), now + 1000);
        JSONArray articles = new JSONArray().put(new JSONObject().put("title", "Storm warning").put("url", "http://weather.example/storm"))
                .put(new JSONObject().put("title", "Weekend outlook").put("url", "http://weather.example/weekend"));
        insert("101@xiaomi.com", 1, 0, "", kind(3, 3, new JSONObject().put("title", "This week"), articles), now + 2000);
        // A type 2 row whose extension holds only a body.
        insert("101@xiaomi.com", 2, 1, "Thanks!", new JSONObject().put("body", "Thanks!").toString(), now + 3000);

        MipubConversationActivity activity = open(threadId, "101@xiaomi.com");
        List<String> shown = ConversationListTest.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
        for (String expected : new String[]{"City Weather", link, "Radar", "This week", "Storm warning", "Weekend outlook", "Thanks!"}) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }

        ListView list = activity.pullListView;
        // Tapping the text message is expected to open a dialog listing its links; item 0 is the
        // URL alone, and choosing it starts ACTION_VIEW with that URL.
        tap(list, link);
        AlertDialog links = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("http://weather.example/today", links.getListView().getAdapter().getItem(0).toString());
        shadowOf(links).clickOnItem(0);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://weather.example/today", view.getDataString());

        // Tapping the picture row is expected to start ImageViewActivity with a serializable
        // ext_data_adapter extra.
        tap(list, "Radar");
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertNotNull(viewer.getSerializableExtra("ext_data_adapter"));

        // The user touches the screen: what is shown is read.
        long t = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Half a second of real time, then a settle, before the thread's unread_count is read
        // back.
        Thread.sleep(500);
        settle();
        try (Cursor c = context.getContentResolver().query(MipubDbInfo.CONVERSATIONS_URI, new String[]{"unread_count"}, "_id = " + threadId, null, null)) {
            c.moveToFirst();
            // All three incoming rows were inserted unread, so a 0 here means the touch marked the
            // whole thread read.
            assertEquals("read after opening", 0, c.getInt(0));
        }
    }

    @Test
    public void pullingLoadsOlderMessagesPastTheFirstFifty() throws Exception {
        // 60 read rows one second apart; the screen is expected to load 50 at first, and since
        // note 0, the oldest, arrives only with the pull, the first load holds the newest rows.
        long start = System.currentTimeMillis() - 1000000;
        long threadId = 0;
        for (int i = 0; i < 60; i++) {
            String text = "note " + i;
            // The address is fixed, so every pass returns the same thread id.
            threadId = insert("102@xiaomi.com", 1, 1, text, kind(1, 1, new JSONObject().put("content", text), null), start + i * 1000);
        }
        MipubConversationActivity activity = open(threadId, "102@xiaomi.com");
        assertEquals(50, activity.messageAdapter.getCount());
        String noMore = context.getString(com.miui.mipub.R.string.msglist_no_more_to_refresh);
        // The first pull is expected to raise the count from 50 to the full 60.
        List<String> shown = pull(activity, noMore);
        assertEquals(60, activity.messageAdapter.getCount());
        assertTrue(shown.toString(), shown.contains("note 0"));
        // Nothing older is left: the next pull says so.
        shown = pull(activity, noMore);
        assertTrue(shown.toString(), shown.contains(noMore));
        assertEquals(60, activity.messageAdapter.getCount());
    }

    /**
     * Swipes down on the list, past its top, until more rows are loaded or the header says there
     * are none; returns what the list then shows.
     */
    private static List<String> pull(MipubConversationActivity activity, String noMore) throws Exception {
        ListView list = activity.pullListView;
        int count = activity.messageAdapter.getCount();
        List<String> shown = new ArrayList<String>();
        // Stops after 6 swipes, once the adapter count differs from its starting value, or once
        // the no-more text is shown.
        for (int swipe = 0; swipe < 6 && count == activity.messageAdapter.getCount() && !shown.contains(noMore); swipe++) {
            long t = android.os.SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            // Moves from y 110 to 1300 in 10 px steps, 120 moves, with event times 4 ms per pixel
            // of y; the last move is at t+5200, so the UP at t+5300 comes after it.
            for (int y = 110; y <= 1300; y += 10) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + y * 4, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 5300, MotionEvent.ACTION_UP, 100, 1300, 0));
            settle();
            // Reads only the texts under the list, including its header.
            shown = ConversationListTest.texts(list, new ArrayList<String>());
        }
        return shown;
    }

    @Test
    public void withoutAThreadTheScreenCloses() {
        // Only create() runs, with no thread_id extra, and the activity is expected to have called
        // finish by then.
        MipubConversationActivity activity = Robolectric.buildActivity(MipubConversationActivity.class,
                new Intent(context, MipubConversationActivity.class)).create().get();
        assertTrue(activity.isFinishing());
    }
}
