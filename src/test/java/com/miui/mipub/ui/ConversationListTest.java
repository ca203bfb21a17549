/*
 * Robolectric tests and shared helpers for the conversation list. Rows are written through the
 * message provider, the list activity is built, `settle` drives the main looper, and `texts`
 * gathers every visible text under the window's decor view so the tests can check it. The other
 * test classes in this package call `insert`, `texts`, `settle`, `count` and `showList`
 * statically, so a change in their behaviour changes those tests too. One test checks a filled
 * list for account names, snippets, a draft and an unread count. The other checks the empty-state
 * text after every conversation is deleted.
 */
package com.miui.mipub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.host.Host;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.ui.cvlist.ConversationListActivity;
import com.miui.mipub.util.DraftCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    /**
     * Writes one message row into the thread for address; the thread is fetched or created first
     * so thread_id always refers to an existing conversation, and date is the current wall-clock
     * time.
     */
    public static void insert(String address, int type, int read, String text) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("thread_id", MipubDbInfo.getOrCreateThreadId(context, address));
        values.put("address", address);
        values.put("type", type);
        values.put("date", System.currentTimeMillis());
        values.put("read", read);
        values.put("snippet", text);
        values.put("mx_content", text);
        // Only type 1 rows get an mx_extension, a text entry whose content is the JSON-quoted
        // text, so quotes or backslashes in text cannot break the JSON; other types leave the
        // column unset.
        if (type == 1) {
            values.put("mx_extension", "{\"kind\":1,\"display\":1,\"entry\":{\"content\":" + JSONObject.quote(text) + "}}");
        }
        context.getContentResolver().insert(MipubMsgContract.CONTENT_URI, values);
    }

    /**
     * Depth-first walk that appends each non-empty TextView text in tree order; a view that is not
     * VISIBLE is skipped along with all its children, so GONE or INVISIBLE text never counts. out
     * is filled in place and also returned, so callers can pass a new list inline.
     */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The text view below view that shows text, or null. */
    public static TextView textView(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The instanceof check sits in the loop condition, so for a plain View the loop never runs
        // and null is returned; unlike texts, visibility is not checked, and the first match in
        // depth-first order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static ConversationListActivity showList() throws Exception {
        // setup() drives the activity through create, start, resume and visible; settle then lets
        // the list's loading finish before callers read its views.
        ConversationListActivity activity = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper, with time moving, while background work finishes. */
    public static void settle() throws Exception {
        // 40 rounds of 50 ms of looper time plus 25 ms of real sleep: about 2 s of posted-task
        // time and 1 s of wall time, so work on other threads can post results that a later round
        // then runs.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** The number of rows the query gives, or -1 for no cursor. */
    public static int count(Uri uri, String selection) {
        // try-with-resources accepts a null cursor without throwing, so the null case reaches the
        // -1 branch; a non-null cursor is closed after its count is read.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    @Test
    public void showsEachThreadWithItsAccountSnippetAndDraft() throws Exception {
        Host.start();
        insert("101@xiaomi.com", 1, 0, "Sunny today");
        insert("102@xiaomi.com", 1, 1, "Statement ready");
        insert("102@xiaomi.com", 3, 1, "my reply");
        DraftCache.getInstance().refresh();
        Thread.sleep(300);

        List<String> shown = texts(showList().getWindow().getDecorView(), new ArrayList<String>());

        assertTrue(shown.toString(), shown.contains("City Weather"));
        assertTrue(shown.toString(), shown.contains("Metro Bank"));
        assertTrue(shown.toString(), shown.contains("Sunny today"));
        assertTrue(shown.toString(), shown.contains("my reply"));
        // In the inserted data only the 101 row is unread (read 0) and only the 102 thread has a
        // type 3 row, so exactly one "1" count and one "Draft:" label are expected.
        assertEquals(shown.toString(), 1, shown.stream().filter("Draft:"::equals).count());
        assertEquals(shown.toString(), 1, shown.stream().filter("1"::equals).count());
        assertFalse(shown.contains(RuntimeEnvironment.getApplication().getString(R.string.empty_mipub_list)));
    }

    @Test
    public void anEmptyDatabaseShowsTheEmptyState() throws Exception {
        Host.start();
        // A null selection deletes every conversation row, so the list has nothing to show.
        RuntimeEnvironment.getApplication().getContentResolver().delete(MipubDbInfo.CONVERSATIONS_URI, null, null);
        List<String> shown = texts(showList().getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains(RuntimeEnvironment.getApplication().getString(R.string.empty_mipub_list)));
    }
}
