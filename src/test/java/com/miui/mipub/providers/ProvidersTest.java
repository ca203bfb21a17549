/*
 * Robolectric tests that reach the app's content providers only through a ContentResolver. They
 * cover messages with their threads and conversation summaries, receipt stat rows, addresses,
 * follow lists and details from the stub server, block status, sub-account lookups, and network
 * files and media. setUp starts the server through Host and tearDown stops it, so each test sees
 * its own server state. insertMessage is the shared helper that seeds one unread message and
 * returns its thread id.
 */
package com.miui.mipub.providers;

import static com.miui.mipub.ui.ConversationListTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.miui.mipub.data.ContactCallbackHolder;
import com.miui.mipub.data.ContactLookup;
import com.miui.mipub.host.Host;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.providers.base.MediaLoadContract;
import com.miui.mipub.providers.base.MipubAddressContract;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.providers.base.MipubFollowContract;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.providers.mipub.MipubTempFileProvider;
import com.miui.mipub.providers.base.NetworkFileContract;
import com.miui.mipub.providers.mipub.MipubDetailProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private ContentResolver resolver;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp before the next test starts its own.
        server.stop();
    }

    /**
     * Gets or creates the thread for the address before inserting, so repeated calls with one
     * address land in one thread. Each message is stored unread, and its text goes in the snippet
     * column.
     */
    private long insertMessage(String address, int type, String text) {
        long threadId = MipubDbInfo.getOrCreateThreadId(RuntimeEnvironment.getApplication(), address);
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("address", address);
        values.put("type", type);
        values.put("date", System.currentTimeMillis());
        values.put("read", 0);
        values.put("snippet", text);
        resolver.insert(MipubMsgContract.CONTENT_URI, values);
        return threadId;
    }

    @Test
    public void messagesMakeTheirThreadAndItsSummary() {
        long threadId = insertMessage("302@xiaomi.com", 1, "Sunny today");
        insertMessage("302@xiaomi.com", 1, "Rain tomorrow");
        assertEquals(threadId, MipubDbInfo.getOrCreateThreadId(RuntimeEnvironment.getApplication(), "302@xiaomi.com"));
        // Two unread inserts give message_count 2 and unread_count 2, and the snippet is the text
        // of the later insert.
        try (Cursor c = resolver.query(MipubDbInfo.CONVERSATIONS_URI, new String[]{"message_count", "unread_count", "snippet"},
                "_id = " + threadId, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
            assertEquals(2, c.getInt(1));
            assertEquals("Rain tomorrow", c.getString(2));
        }
        // The limit=1 parameter caps the thread's two messages at one row.
        assertEquals(1, count(Uri.parse(MipubMsgContract.CONTENT_URI + "threadId/" + threadId + "?limit=1"), null));
    }

    @Test
    public void conversationUpdateWithoutSelectionReachesTheThreadsMessages() {
        long threadId = insertMessage("301@xiaomi.com", 1, "Sunny today");
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Updating conversations/<id> with no selection is still expected to reach that thread's
        // message and mark it read.
        assertEquals(1, resolver.update(Uri.withAppendedPath(MipubDbInfo.CONVERSATIONS_URI, String.valueOf(threadId)), read, null, null));
        assertEquals(0, count(MipubMsgContract.CONTENT_URI, "read = 0 AND thread_id = " + threadId));
    }

    @Test
    public void threadsAndDeviceIdAreTwoUris() {
        long threadId = insertMessage("303@xiaomi.com", 1, "Sunny today");
        // threads and deviceId are two extra paths under the message URI: the first gives thread
        // rows with a recipient_ids column, the second a single deviceId column.
        try (Cursor threads = resolver.query(Uri.withAppendedPath(MipubMsgContract.CONTENT_URI, "threads"), null, "_id = " + threadId, null, null);
             Cursor device = resolver.query(Uri.withAppendedPath(MipubMsgContract.CONTENT_URI, "deviceId"), null, null, null, null)) {
            assertEquals(1, threads.getCount());
            assertTrue(threads.getColumnIndex("recipient_ids") >= 0);
            assertEquals("deviceId", device.getColumnName(0));
        }
    }

    @Test
    public void statRowsReportWhatChanged() {
        Uri stat = Uri.withAppendedPath(MipubMsgContract.CONTENT_URI, "stat");
        ContentValues values = new ContentValues();
        values.put("package_id", "p1");
        values.put("retry_times", 9);
        // One stat row is keyed by package_id; the update and delete that follow must each report
        // exactly that one row.
        resolver.insert(stat, values);
        ContentValues retry = new ContentValues();
        retry.put("retry_times", 8);
        assertEquals(1, resolver.update(stat, retry, "package_id = ?", new String[]{"p1"}));
        assertEquals(1, resolver.delete(stat, "package_id = ?", new String[]{"p1"}));
    }

    @Test
    public void deletingConversationsRemovesMessagesAndThreads() {
        long threadId = insertMessage("304@xiaomi.com", 1, "Sunny today");
        // The delete selects by thread_id while the checks look up the thread by _id; both its
        // message and its thread row are expected gone.
        resolver.delete(MipubDbInfo.CONVERSATIONS_URI, "thread_id IN (" + threadId + ")", null);
        assertEquals(0, count(MipubMsgContract.CONTENT_URI, "thread_id = " + threadId));
        assertEquals(0, count(MipubDbInfo.CONVERSATIONS_URI, "_id = " + threadId));
    }

    @Test
    public void addressByIdWithoutSelection() {
        ContentValues values = new ContentValues();
        values.put("address", "12345");
        resolver.insert(MipubAddressContract.CONTENT_URI, values);
        // The inserted address value serves as the path segment, and a by-id update with no
        // selection must change one row.
        assertEquals(1, count(Uri.withAppendedPath(MipubAddressContract.CONTENT_URI, "12345"), null));
        ContentValues named = new ContentValues();
        named.put("name", "Desk");
        assertEquals(1, resolver.update(Uri.withAppendedPath(MipubAddressContract.CONTENT_URI, "12345"), named, null, null));
    }

    @Test
    public void followListComesFromTheServer() throws Exception {
        // Querying the remote follow URI starts a fetch from the server. The cursor is closed at
        // once, and runServices lets the fetch finish before the local table is read.
        resolver.query(MipubFollowContract.CONTENT_URI_MIPUBINFO, new String[]{"mipub_id"}, null, null, null).close();
        Host.runServices(3000);
        try (Cursor c = resolver.query(MipubFollowContract.CONTENT_URI_MIPUBINFO_LOCAL, new String[]{"mipub_id"}, "mipub_id IN (101, 102) AND follow = 1", null, null)) {
            assertEquals(2, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("City Weather", c.getString(c.getColumnIndex("name")));
        }
        // After the sync the contact lookup also has 101's detail.
        assertNotNull(ContactLookup.loadContact("101@xiaomi.com"));
        try (Cursor c = resolver.query(MipubDetailInfo.DETAIL_LIST_URI, new String[]{"mipubId"}, null, null, "mipubId DESC")) {
            // Checks the descending sort: last starts at Long.MAX_VALUE so the first row always
            // passes, then each id must be at most the one before, e.g. 103, 102, 101.
            for (long last = Long.MAX_VALUE; c.moveToNext(); last = c.getLong(0)) {
                assertTrue(c.getLong(0) <= last);
            }
        }
    }

    @Test
    public void followingChangesTheServerAndTheLocalRow() {
        ContentValues follow = new ContentValues();
        follow.put("follow", 1);
        // A follow through the remote URI is expected to reach the server's follow set.
        assertEquals(1, resolver.update(Uri.withAppendedPath(MipubFollowContract.CONTENT_URI_MIPUBINFO, "103"), follow, null, null));
        assertTrue(server.follows.contains(103L));
        assertEquals(1, resolver.update(Uri.withAppendedPath(MipubFollowContract.CONTENT_URI_MIPUBINFO_LOCAL, "104"), follow, null, null));
        // Repeating the same local follow still reports one row changed.
        assertEquals(1, resolver.update(Uri.withAppendedPath(MipubFollowContract.CONTENT_URI_MIPUBINFO_LOCAL, "104"), follow, null, null));
        // The netOnly query for 103 is expected to answer "followed" in its first column.
        try (Cursor c = resolver.query(Uri.parse(MipubFollowContract.CONTENT_URI_MIPUBINFO + "/103?netOnly=true"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("followed", c.getString(0));
        }
    }

    @Test
    public void anotherAppGetsTheDetailListFromTheServerAndTheSharedContract() {
        // The network detail-list query fetches 103 from the server, and the next check expects a
        // row for it in the local list with yellowpageId 5103.
        try (Cursor c = resolver.query(MipubDetailInfo.DETAIL_LIST_NET_URI, null, "mipubId IN (103)", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Book Club", c.getString(c.getColumnIndex("name")));
        }
        assertEquals(1, count(MipubDetailInfo.DETAIL_LIST_URI, "mipubId = 103 AND yellowpageId = 5103"));
        // The provider under the hmscommon authority must be exported so other apps can query it.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider("hmscommon", 0).exported);
    }

    @Test
    public void detailAndBlockStatusGoThroughTheServer() {
        resolver.query(Uri.withAppendedPath(MipubDetailInfo.DETAIL_ITEM_NET_URI, "102"), null, null, null, null);
        MipubDetail detail = ContactLookup.loadContact("102@xiaomi.com");
        assertEquals("Metro Bank", detail.getName());
        assertTrue(detail.getMenu().contains("Branches"));
        ContentValues block = new ContentValues();
        // The block status is sent as the ordinal of BLOCK.
        block.put("messageBlock", MipubDetailInfo.MessageBlockStatus.BLOCK.ordinal());
        assertEquals(1, resolver.update(Uri.withAppendedPath(MipubDetailInfo.MESSAGE_BLOCK_NET_URI, "102@xiaomi.com"), block, null, null));
        assertTrue(server.blocked.contains(102L));
        // After the update, both the provider's block lookup and the contact lookup must report
        // BLOCK.
        assertEquals(MipubDetailInfo.MessageBlockStatus.BLOCK, MipubDetailProvider.queryBlockStatus(RuntimeEnvironment.getApplication(), "102@xiaomi.com"));
        assertEquals(MipubDetailInfo.MessageBlockStatus.BLOCK, ContactLookup.loadContact("102@xiaomi.com").getMessageBlockStatus());
    }

    @Test
    public void aSubAccountsDetailIsFetchedUnderItsAddress() throws Exception {
        // A one-slot array lets the anonymous callback hand its result back to the test.
        final MipubDetail[] found = new MipubDetail[1];
        ContactLookup.getInstance().queryContact("103@xiaomi.com/news", new ContactCallbackHolder() {
            @Override
            public void onDetailLoaded(MipubDetail detail) {
                found[0] = detail;
            }
        });
        // Polls up to 100 times, sleeping 50 ms and idling the main looper between sleeps so any
        // work queued there runs. It stops as soon as a detail arrives.
        for (int i = 0; i < 100 && found[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Book Club", found[0].getName());
    }

    @Test
    public void filesAndMedia() throws Exception {
        ContentValues file = new ContentValues();
        file.put("msg_id", 7);
        file.put("file_url", "file:///sdcard/a.png");
        Uri row = resolver.insert(NetworkFileContract.CONTENT_URI, file);
        // The row is found both through the msgId/7 path and through the URI that insert returned.
        assertEquals(1, count(Uri.withAppendedPath(NetworkFileContract.CONTENT_URI, "msgId/7"), null));
        assertEquals(1, count(row, null));

        // appendPath encodes the server URL into a single path segment after mediacloud, and the
        // mimetype is added as a query parameter.
        Uri media = MediaLoadContract.CONTENT_URI.buildUpon().appendPath("mediacloud").appendPath(server.mediaUrl("bank.png"))
                .appendQueryParameter("mimetype", "image/png").build();
        try (Cursor c = resolver.query(media, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(media, "r")) {
            // The descriptor's size must equal the bytes the server holds for that file.
            assertEquals(server.files.get("/media/bank.png").length, fd.getStatSize());
        }
        // The scrap space URI must open read-write and give a descriptor.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(MipubTempFileProvider.SCRAP_SPACE_URI, "rw")) {
            assertNotNull(fd);
        }
    }
}
