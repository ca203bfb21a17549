/*
 * Robolectric tests of how messages arrive and how their read receipts leave: opening the push
 * channel, pulling later messages, sending receipts, resending them from the scheduled job, the
 * pull alarm and a mark-all-read broadcast. setUp starts the stub server through Host before each
 * test. Each step that hands work to services is followed by Host.runServices before the
 * assertions read the providers or the server's queue and received lists.
 */
package com.miui.mipub;

import static com.miui.mipub.ui.ConversationListTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miui.mipub.data.Conversation;
import com.miui.mipub.host.Host;
import com.miui.mipub.mixin.forward.MipubChannelService;
import com.miui.mipub.mixin.forward.MipubPushBroadcastReceiver;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.service.MipubJobService;
import com.miui.mipub.service.MipubMessageService;
import com.miui.mipub.ui.ConversationListTest;
import com.miui.mipub.util.MessageSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReceivingTest {

    /**
     * Receipt rows live under the "stat" path of the message URI; the tests expect them to be gone
     * once the server acknowledges the receipt.
     */
    private final Uri statUri = Uri.withAppendedPath(MipubMsgContract.CONTENT_URI, "stat");
    private Context context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    private void openChannel() throws Exception {
        MipubChannelService.startOpenChannel(context);
        Host.runServices(10000);
        // Asserting the open here makes a later failure point at delivery rather than at the
        // channel.
        assertTrue(MipubPushBroadcastReceiver.isChannelOpened());
    }

    @Test
    public void theChannelBringsQueuedMessagesAndPullTheLaterOnes() throws Exception {
        openChannel();
        // Opening the channel is expected to bring the server's queued messages, leaving two
        // conversations with one unread message each.
        assertEquals(2, count(MipubDbInfo.CONVERSATIONS_URI, "unread_count = 1"));
        assertEquals(1, count(MipubMsgContract.CONTENT_URI, "type = 1 AND address = '101@xiaomi.com' AND mx_message_id = 'srv1001'"));
        assertTrue(server.queue.isEmpty());

        // The returned string must show up in the ack the app sends back, which ties that ack to
        // this message.
        String late = server.queueMessage(103, "New books this week", null);
        MipubMessageService.requestPullMessage(context);
        Host.runServices(10000);
        assertEquals(1, count(MipubMsgContract.CONTENT_URI, "type = 1 AND address = '103@xiaomi.com'"));
        assertTrue("the pulled message is acked", server.queue.isEmpty());
        assertTrue(server.received.stream().anyMatch(xml -> xml.contains("type=\"ack\"") && xml.contains(late)));
    }

    @Test
    public void readingAThreadSendsReceiptsWhoseAcksClearTheStatRows() throws Exception {
        openChannel();
        long threadId = MipubDbInfo.getOrCreateThreadId(context, "102@xiaomi.com");
        int[] counts = Conversation.getConversation(context, threadId).markAsRead();
        // The first count is expected to be 1, for the single unread message from 102.
        assertEquals(1, counts[0]);
        Host.runServices(10000);

        assertTrue(server.received.stream().anyMatch(xml -> xml.contains("<read") && xml.contains("srv1002")));
        // No stat rows left means the receipt was sent and its ack removed the row.
        assertEquals(0, count(statUri, null));
        assertEquals(0, count(MipubMsgContract.CONTENT_URI, "read = 0 AND thread_id = " + threadId));
    }

    @Test
    public void aReceiptTheServerDidNotTakeIsSentAgainByTheDailyJob() throws Exception {
        // With the channel closed the receipt cannot go out, so its stat row, with message_type 0,
        // must stay until the job runs.
        MipubChannelService.startCloseChannel(context);
        Host.runServices(5000);
        ConversationListTest.insert("104@xiaomi.com", 1, 0, "Sunny today");
        long threadId = MipubDbInfo.getOrCreateThreadId(context, "104@xiaomi.com");
        Conversation.getConversation(context, threadId).markAsRead();
        assertEquals("kept while the channel is closed", 1, count(statUri, "message_type = 0"));

        MipubJobService job = Robolectric.setupService(MipubJobService.class);
        // The job service is driven directly with built parameters instead of waiting for a
        // scheduler.
        job.onStartJob(jobParameters(0x64));
        Host.runServices(10000);
        assertNotNull(server.received.stream().filter(xml -> xml.contains("<read")).findFirst().orElse(null));
        assertEquals(0, count(statUri, null));
    }

    @Test
    public void thePullAlarmIsFoundOnceSetAndEndsTheInitialCheck() {
        // A fresh state needs the initial check; setting the alarm is what turns it off.
        assertTrue(MessageSync.needsInitialCheck(context));
        long at = System.currentTimeMillis() + 30000;
        MessageSync.scheduleAlarm(context, at);
        assertTrue(MessageSync.hasAlarmScheduled(context));
        assertEquals(at, MessageSync.getAlarmTimestamp(context));
        assertTrue(!MessageSync.needsInitialCheck(context));
    }

    @Test
    public void markAllReadFromAnotherAppLeavesNoUnreadThread() throws Exception {
        ConversationListTest.insert("105@xiaomi.com", 1, 0, "Hello");
        context.sendBroadcast(new Intent("com.miui.mipub.MARK_ALL_MSG_READ"));
        Host.runServices(5000);
        assertEquals(0, count(MipubDbInfo.CONVERSATIONS_URI, "unread_count > 0"));
    }

    /** The platform's parameters of a job with this id; their constructor is hidden. */
    private static JobParameters jobParameters(int jobId) throws Exception {
        Constructor<?> widest = null;
        // Picks the constructor with the most parameters; the strict > keeps the first declared
        // one on a tie.
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || constructor.getParameterCount() > widest.getParameterCount()) {
                widest = constructor;
            }
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Every slot gets a neutral value: 0 for int, false for boolean and null for any
            // object type.
            args[i] = types[i] == int.class ? (Object) 0 : types[i] == boolean.class ? (Object) false : null;
        }
        // The first int parameter is taken as the job id; indexOf gives its position in the
        // parameter list.
        args[java.util.Arrays.asList(types).indexOf(int.class)] = jobId;
        // The constructor is not public, so access must be opened before newInstance.
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }
}
