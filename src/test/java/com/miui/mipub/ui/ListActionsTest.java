/*
 * Robolectric tests for the conversation list screen. They check that tapping a row opens the
 * conversation screen with the thread's extras, that edit mode sticks and deletes the checked
 * threads, that mark-all-read clears unread counts even when the screen is recreated mid-run, and
 * that the QR button starts a scan. setUp gives each test a fresh Host and exactly three threads.
 * The helpers find rows by their text among the list's attached children. They also read the
 * private action mode of EditableListView, so tests can press its menu items.
 */
package com.miui.mipub.ui;

import static com.miui.mipub.ui.ConversationListTest.settle;
import static com.miui.mipub.ui.ConversationListTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.miui.mipub.R;
import com.miui.mipub.host.Host;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.ui.controls.EditableListView;
import com.miui.mipub.ui.cvlist.ConversationFragment;
import com.miui.mipub.ui.cvlist.ConversationListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/**
 * The tall screen lays out all three rows and the headers as children at once. positionOf only
 * searches attached children, so on a short screen a row could be missing and the lookup would
 * give -1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ListActionsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // This starts a fresh stub server, signs the account in, grants permissions and registers
        // the hms provider before any screen is built.
        Host.start();
        context = RuntimeEnvironment.getApplication();
        // Clearing the conversations first makes the three inserts below the only threads. The
        // later checks that exactly one conversation and one row remain depend on this.
        context.getContentResolver().delete(MipubDbInfo.CONVERSATIONS_URI, null, null);
        ConversationListTest.insert("101@xiaomi.com", 1, 0, "Sunny today");
        ConversationListTest.insert("102@xiaomi.com", 1, 0, "Statement ready");
        ConversationListTest.insert("103@xiaomi.com", 1, 0, "New books");
    }

    private static ListView list(ConversationListActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * The result is an adapter position, which counts header views: first visible position plus
     * the child index. For example, with position 0 first visible and the row at child 2, it
     * returns 2. It returns -1 when no attached row holds the text.
     */
    private static int positionOf(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ConversationListTest.texts(list.getChildAt(i), new ArrayList<String>()).contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private static void click(ListView list, String text) {
        int position = positionOf(list, text);
        // The text must be on an attached row. The position is turned back into a child index and
        // passed with the row's adapter id, so the list's item-click handling runs as for a tap.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /** The action mode the list started for its edit mode. */
    private static android.view.ActionMode actionMode(ListView list) throws Exception {
        // The field is private, so setAccessible must come before get. Renaming it in
        // EditableListView makes this throw NoSuchFieldException.
        java.lang.reflect.Field field = EditableListView.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (android.view.ActionMode) field.get(list);
    }

    @Test
    public void tappingARowOpensItsThread() throws Exception {
        ConversationListActivity activity = ConversationListTest.showList();
        click(list(activity), "Statement ready");
        // The tap is the only activity start in this test, so the next started intent is the one
        // it produced.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MipubConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("102@xiaomi.com", open.getStringExtra("mi_id"));
        // getLongExtra falls back to 0. The id must equal what getOrCreateThreadId returns for the
        // same address, so the screen opens the existing thread.
        assertEquals(MipubDbInfo.getOrCreateThreadId(context, "102@xiaomi.com"), open.getLongExtra("thread_id", 0));
        assertEquals("cvlist", open.getStringExtra("open_cv_from"));
    }

    @Test
    public void editModeDeletesAndSticksTheSelectedThreads() throws Exception {
        ConversationListActivity activity = ConversationListTest.showList();
        ConversationFragment fragment = (ConversationFragment) activity.getFragmentManager().findFragmentByTag("ConversationFragment");
        ListView list = list(activity);

        // The row click below checks "New books" in edit mode rather than opening it; the enabled
        // Delete item confirms that a row is checked.
        fragment.enterEditMode();
        click(list, "New books");
        android.view.ActionMode mode = actionMode(list);
        assertTrue(mode.getMenu().findItem(R.id.delete).isEnabled());
        // Menu items are pressed through the action mode's own menu, the one EditableListView
        // started.
        mode.getMenu().performIdentifierAction(R.id.stick, 0);
        settle();
        // After settling, the first row below the headers must show "New books" as its third
        // collected text, meaning the stuck thread now sorts first.
        assertEquals("New books", ConversationListTest.texts(list.getChildAt(list.getHeaderViewsCount()), new ArrayList<String>()).get(2));

        // The stuck thread goes too, row and all.
        fragment.enterEditMode();
        click(list, "Sunny today");
        click(list, "New books");
        // Delete asks for confirmation; the next line presses the dialog's positive button.
        actionMode(list).getMenu().performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // One of the three threads, "Statement ready", remains.
        assertEquals(1, count(MipubDbInfo.CONVERSATIONS_URI, null));
        assertEquals(0, count(MipubMsgContract.CONTENT_URI, "address IN ('101@xiaomi.com', '103@xiaomi.com')"));
        // Header and footer views are subtracted, so only data rows are counted.
        assertEquals(1, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void markAllReadLeavesNoUnreadThread() throws Exception {
        ConversationListActivity activity = ConversationListTest.showList();
        // The option is sent straight to onOptionsItemSelected, with no menu opened.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mark_all_as_read));
        // Settling lets the confirmation dialog appear before its button is looked up.
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, count(MipubDbInfo.CONVERSATIONS_URI, "unread_count > 0"));

        // The screen turns before the marking has run: it still runs and its progress dialog goes.
        ConversationListTest.insert("101@xiaomi.com", 1, 0, "Rain tomorrow");
        // A second instance of the screen is built for the recreation case.
        ActivityController<ConversationListActivity> turned = Robolectric.buildActivity(ConversationListActivity.class).setup();
        settle();
        turned.get().onOptionsItemSelected(new RoboMenuItem(R.id.mark_all_as_read));
        settle();
        // With a paused executor behind AsyncTask, the marking queued by the positive click waits
        // until runAll. The order is: click, idle the main looper, recreate, then run the
        // background work. This makes the work finish only after the recreation.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        turned.recreate();
        background.runAll();
        settle();
        // The progress fragment must be gone from the recreated instance's fragment manager, not
        // just from the old one.
        assertNull(turned.get().getFragmentManager().findFragmentByTag("markAsReadProgress"));
        assertEquals(0, count(MipubDbInfo.CONVERSATIONS_URI, "unread_count > 0"));
    }

    @Test
    public void theQrButtonStartsTheScanner() throws Exception {
        ConversationListActivity activity = ConversationListTest.showList();
        // The scanner button lives in the action bar's custom view, not in the options menu.
        activity.getActionBar().getCustomView().findViewById(R.id.qrScanner).performClick();
        assertEquals("android.intent.action.scanbarcode", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
