/*
 * Header layout for a conversation with a single account: it shows the account name or id, builds
 * and handles the options menu, and can reveal a detail button. Group 0 menu items are yellow-page
 * entries that carry their own launch intents. Group 1 holds a block or receive toggle whose state
 * is read from and written to the hosting MipubConversationActivity; the context is cast to that
 * class. The recipient set through setRecipient or bindDetail feeds the name and the menu.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import miui.app.AlertDialog;
import miui.yellowpage.MiPubUtils;
import miui.yellowpage.ModuleIntent;

public class SingleRecipientConversationHeader extends RelativeLayout {

    private TextView nameView;
    private View homeView;
    private View contentView;
    private View showDetailView;

    MipubDetail recipient;

    /**
     * Static, so one lock serialises menu building across every header instance.
     */
    private static Object lock = new Object();

    public SingleRecipientConversationHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleRecipientConversationHeader(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up once after inflation; layout and the setters use these
        // references.
        homeView = findViewById(R.id.home);
        contentView = findViewById(R.id.content);

        nameView = (TextView) findViewById(R.id.from);
        showDetailView = findViewById(R.id.show_detail);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return buildMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Center the home view vertically against the content view
        int margin = (contentView.getMeasuredHeight() - homeView.getMeasuredHeight()) / 2;
        // E.g. content 100 px tall and home 40 px give a margin of 30, so home sits 30 px below
        // the content's top; a taller home gives a negative margin, and the top is then clamped at
        // 0.
        int top = contentView.getTop() + margin;
        top = Math.max(top, 0);
        homeView.setTop(top);
        homeView.setBottom(top + homeView.getMeasuredHeight());
    }

    private boolean buildMenu(Menu menu)
    {
        synchronized(lock) {
            String name;
            // A yellow-page id above zero uses the account's own name and adds its yellow-page
            // entries; otherwise a generic service-number label is used.
            if (recipient != null && recipient.getYellowpageId() > 0) {
                name = recipient.getName();
                addYellowPageMenu(recipient, menu);
            } else {
                name = getContext().getString(R.string.current_service_number);
            }
            // While messages are received, item 1 offers blocking; in any other state item 2
            // offers receiving again.
            if(((MipubConversationActivity)getContext()).blockStatus == MipubDetailInfo.MessageBlockStatus.RECEIVE) {
                menu.add(1,1,0,getContext().getString(R.string.mipub_message_block,name));
            } else {
                menu.add(1,2,0,getContext().getString(R.string.mipub_message_receive,name));
            }
            return true;
        }
    }

    private void addYellowPageMenu(MipubDetail yellowPage, Menu Menu) {
        ArrayList<ModuleIntent> intentList = MiPubUtils.getYellowPageMenu(getContext(), yellowPage.getAddress(), yellowPage.getYellowpageId());
        if (intentList != null && !intentList.isEmpty()) {
            for (ModuleIntent intent : intentList) {
                // Every entry shares group 0 and item id 0, so handleMenuItem tells them apart
                // only by the intent attached to each.
                MenuItem menuItem = Menu.add(0, 0, 0, intent.getTitle());
                Intent launchIntent = intent.getIntent();
                addMultiModuleParam(launchIntent);
                menuItem.setIntent(launchIntent);
            }
        }
    }

    private void addMultiModuleParam(Intent intent) {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("mipub_multi_module_from_menu", true);
        // The map is passed as a HashMap so that the extra is stored as a Serializable.
        intent.putExtra("com.miui.yellowpage.extra.params", (HashMap) params);
    }

    private boolean handleMenuItem(MenuItem menuItem)
    {
        // Selections are told apart by group; every path returns true, including unsupported
        // groups, which are only logged.
        switch (menuItem.getGroupId()) {
            case 0:
                Intent intent = menuItem.getIntent();
                if (intent != null) {
                    mContext.startActivity(intent);
                }
                break;
            case 1:
                int id = menuItem.getItemId();
                // Id 2 resumes receiving at once; id 1 first asks for confirmation, and only the
                // OK button, through BlockNumberClickListener, applies the block.
                if(2 == id) {
                    ((MipubConversationActivity)getContext()).setBlockStatus(MipubDetailInfo.MessageBlockStatus.RECEIVE);
                } else if(1 == id) {
                    final MipubConversationActivity activity = (MipubConversationActivity)getContext();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setMessage(R.string.message_block_confirmation)
                    .setTitle(R.string.message_block_reminder)
                    .setNegativeButton(android.R.string.cancel,null)
                    .setPositiveButton(android.R.string.ok, new BlockNumberClickListener(this,activity));
                    builder.show();
                }
                break;
            default:
                Logger.d("SingleRecipientConversationHeader", "this menu group id is not supported: %s", menuItem.getGroupId());
        }

        return true;
    }

    public void updateName() {
        // Needs a recipient set first, as its name is read directly.
        nameView.setText(recipient.getName());
    }

    public void showDetail(long accoutId) {
        // Non-positive ids leave the detail button's visibility and listener unchanged.
        if (accoutId > 0) {
            showDetailView.setVisibility(View.VISIBLE);
            showDetailView.setOnClickListener(new YellowPageMenuClickListener(this, accoutId));
        }
    }

    public void setCountText(int count) {
        nameView.setText(String.valueOf(count));
    }

    public void setRecipient(MipubDetail detail) {
        recipient = detail;
    }

    public void bindDetail(MipubDetail detail) {
        // Stores the detail only; the name on screen changes once updateViews is called.
        setRecipient(detail);
    }

    public void updateViews() {
        updateName();
    }

    /**
     * Until the account's detail is bound, the header shows the account's id.
     */
    public void setMipubId(int mipubId) {
        nameView.setText(String.valueOf(mipubId));
    }

    /**
     * The yellow-page id of the bound account: a positive one offers its yellow page.
     */
    public void setModifiedDate(long yellowPageId) {
        showDetail(yellowPageId);
    }

    public void updateRecipientName(String name) {
        // Without a recipient the new name is dropped.
        if (recipient != null) {
            recipient.setName(name);
        }
    }

}
