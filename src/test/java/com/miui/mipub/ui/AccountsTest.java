package com.miui.mipub.ui;

import static com.miui.mipub.ui.ConversationListTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.miui.mipub.R;
import com.miui.mipub.host.Host;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubFollowContract;
import com.miui.mipub.ui.followedInfo.FollowedListActivity;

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
@Config(qualifiers = "w400dp-h1200dp")
public class AccountsTest {

    private Context context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Collects every text under the activity's decor view into a new list, through
     * ConversationListTest.texts.
     */
    private static List<String> shown(android.app.Activity activity) {
        return ConversationListTest.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    @Test
    public void theFollowedScreenListsTheServersFollowsOrItsEmptyState() throws Exception {
        FollowedListActivity activity = Robolectric.buildActivity(FollowedListActivity.class).setup().get();
        settle();
        List<String> texts = shown(activity);
        // Both accounts the server has as followed are expected on screen; the collected texts
        // serve as the failure message.
        assertTrue(texts.toString(), texts.contains("City Weather") && texts.contains("Metro Bank"));

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The click leaves a started intent behind, which the activity's shadow hands back for the
        // check.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent yellowPage = shadowOf(activity).getNextStartedActivity();
        assertEquals("yellowpage://details?sid=5101", yellowPage.getDataString());

        // Clearing both the server's follows and the local rows leaves the new activity nothing to
        // list, so the empty-list string must show.
        server.follows.clear();
        context.getContentResolver().delete(MipubFollowContract.CONTENT_URI_MIPUBINFO_LOCAL, null, null);
        FollowedListActivity empty = Robolectric.buildActivity(FollowedListActivity.class).setup().get();
        settle();
        assertTrue(shown(empty).toString(), shown(empty).contains(context.getString(R.string.empty_mipub_list)));
    }

    @Test
    public void aLinkFollowsTheAccountOnTheServerAndInTheList() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mipub://follow?mipubId=103"));
        // The link opens a confirmation dialog naming the account; its positive button performs
        // the follow.
        HandleURLActivity activity = Robolectric.buildActivity(HandleURLActivity.class, link).setup().get();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ConversationListTest.texts(dialog.getWindow().getDecorView(), new ArrayList<String>()).contains("Book Club"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The follow must reach both the server and the provider's row for 103, and the activity
        // then finishes.
        assertTrue(server.follows.contains(103L));
        try (Cursor c = context.getContentResolver().query(Uri.withAppendedPath(MipubFollowContract.CONTENT_URI_MIPUBINFO, "103"),
                new String[]{"mipub_id"}, "follow = 1", null, null)) {
            assertEquals(1, c.getCount());
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blockingAndReceivingChangeThePanelAndTheServer() throws Exception {
        ConversationListTest.insert("102@xiaomi.com", 1, 1, "Statement ready");
        // The screen is opened on 102's thread, keyed by its thread id and its address.
        Intent intent = new Intent(context, MipubConversationActivity.class)
                .putExtra("thread_id", MipubDbInfo.getOrCreateThreadId(context, "102@xiaomi.com")).putExtra("mi_id", "102@xiaomi.com");
        MipubConversationActivity activity = Robolectric.buildActivity(MipubConversationActivity.class, intent).setup().get();
        settle();

        // The menu shows the account's entry, its title shortened to fit the button.
        Button entry = (Button) ConversationListTest.textView(activity.findViewById(R.id.bottom_menu_layout), "Branc");
        entry.performClick();
        assertEquals("http://bank.example/branches", shadowOf(activity).getNextStartedActivity().getDataString());

        // The header's more button carries its word, clear of the text beside it.
        assertTrue(shown(activity).contains(context.getString(R.string.menu_more_service)));
        // The show_detail view must end at or before the more button's left edge, so the two never
        // overlap.
        assertTrue(activity.findViewById(R.id.show_detail).getRight() <= activity.findViewById(R.id.more).getLeft());

        // Block from the action bar's menu, which then offers Receive instead.
        Menu menu = actionBarMenu(activity.getWindow().getDecorView());
        assertEquals(context.getString(R.string.mipub_message_block, "Metro Bank"), menu.findItem(1).getTitle().toString());
        // Item 1 is the block entry; its confirmation dialog is accepted before settling.
        menu.performIdentifierAction(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(server.blocked.contains(102L));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blocked_bottom_panel).getVisibility());
        // The menu is looked up again after blocking: item 1 is expected gone while item 2, the
        // receive entry, is visible.
        menu = actionBarMenu(activity.getWindow().getDecorView());
        assertNull(menu.findItem(1));
        assertTrue(menu.findItem(2).isVisible());

        // The panel's cancel button unblocks, so the server drops 102 and the panel hides.
        activity.findViewById(R.id.cancel_block_button).performClick();
        settle();
        assertTrue(!server.blocked.contains(102L));
        assertEquals(View.GONE, activity.findViewById(R.id.blocked_bottom_panel).getVisibility());
    }

    /** The menu of the action bar's toolbar, as the user opens it. */
    private static Menu actionBarMenu(View view) {
        // Depth-first search from view: the first android.widget.Toolbar found wins and its menu
        // is returned, and a view with no Toolbar at or below it gives null.
        if (view instanceof android.widget.Toolbar) {
            return ((android.widget.Toolbar) view).getMenu();
        }
        // The instanceof test is part of the loop condition, so a view that is not a ViewGroup
        // skips the loop at once.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            Menu found = actionBarMenu(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
