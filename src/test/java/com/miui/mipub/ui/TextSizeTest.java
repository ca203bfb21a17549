/*
 * Opens a thread and checks that the message text size first equals the dimen resource, then
 * follows a 1.3 system font scale after settling. For example, a 16 px base must become 20.8 px,
 * within 0.01.
 */
package com.miui.mipub.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.miui.mipub.R;
import com.miui.mipub.host.Host;
import com.miui.mipub.providers.base.MipubDbInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In a class of its own: the text-size holder lives as long as the process, as on a device. */
@RunWith(RobolectricTestRunner.class)
public class TextSizeTest {

    @Test
    public void messageTextFollowsTheSystemFontSize() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        ConversationListTest.insert("101@xiaomi.com", 1, 1, "Light rain");
        Intent intent = new Intent(context, MipubConversationActivity.class)
                .putExtra("thread_id", MipubDbInfo.getOrCreateThreadId(context, "101@xiaomi.com")).putExtra("mi_id", "101@xiaomi.com");
        MipubConversationActivity activity = Robolectric.buildActivity(MipubConversationActivity.class, intent).setup().get();
        ConversationListTest.settle();
        float base = context.getResources().getDimension(R.dimen.message_body_text_font_size);
        assertEquals(base, ConversationListTest.textView(activity.pullListView, "Light rain").getTextSize(), 0.01f);

        // The first call changes the configuration that resources use; the second writes the
        // setting an observer would see. The test sets both.
        RuntimeEnvironment.setFontScale(1.3f);
        Settings.System.putFloat(context.getContentResolver(), "font_scale", 1.3f);
        ConversationListTest.settle();
        assertEquals(base * 1.3f, ConversationListTest.textView(activity.pullListView, "Light rain").getTextSize(), 0.01f);
    }
}
