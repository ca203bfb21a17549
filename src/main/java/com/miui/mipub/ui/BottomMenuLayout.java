/*
 * Builds a row of equal-width buttons from a list of ModuleIntent entries, each launching that
 * entry's intent with the yellow page id and menu extras added. createMenu rebuilds from scratch.
 * The first three entries become buttons, and any further ones go into a map from shortened title
 * to intent. That map feeds a popup list opened by a trailing "more" button. When there are
 * exactly four entries, all four become buttons and there is no popup. Button intents are stored
 * as the button's tag. isClickEntry separately inspects an intent's raw entry JSON.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.miui.mipub.R;
import com.miui.mipub.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import miui.yellowpage.ModuleIntent;

import org.json.JSONException;
import org.json.JSONObject;

public class BottomMenuLayout extends LinearLayout {
    Context mContext;
    PopupWindow menuPopup;
    /**
     * Keyed by the shortened title, so overflow entries whose first five characters match
     * overwrite each other; the HashMap's key order, not the list order, decides the popup order.
     */
    Map menuIntents;
    /**
     * True only after the last createMenu call passed validation.
     */
    private boolean menuCreated;

    public BottomMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        menuIntents = new HashMap();
    }

    public boolean isMenuCreated() {
        return menuCreated;
    }

    public boolean createMenu(ArrayList menuList, long yid) {
        // Old buttons and intents are cleared before validation, so a failed call leaves an empty
        // row and returns false.
        removeAllViews();
        menuIntents.clear();
        menuCreated = false;
        if (menuList == null || menuList.size() == 0) {
            Logger.i("BottomMenuLayout", "create failed, invalid or empty menuList!");
        } else if (yid <= 0) {
            Logger.d("BottomMenuLayout", "create failed, invalid yellowpageId: %s", yid);
        } else {
            menuCreated = true;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Width 0 with weight 1 gives every button, including "more", an equal share of the
            // row.
            LayoutParams buttonLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            int menuSize = menuList.size();
            for (int i = 0; i < menuSize; i++) {
                ModuleIntent moduleIntent = (ModuleIntent) menuList.get(i);
                // Example: 5 entries put indices 0 to 2 on buttons and 3 and 4 in the map, plus a
                // "more" button, so 4 buttons show; 4 entries give 4 buttons; 3 give 3.
                if (i < 3 || menuSize == 4) {
                    addMenuItem(moduleIntent, inflater, buttonLp, yid);
                } else {
                    menuIntents.put(shortTitle(moduleIntent), buildIntent(moduleIntent, yid));
                }
            }
            if (menuIntents.size() > 0) {
                createMenuPopup(inflater);
                addMoreButton(buttonLp, inflater);
            }
            return true;
        }
        return false;
    }

    private String shortTitle(ModuleIntent moduleIntent) {
        String title = moduleIntent.getTitle();
        // Titles are cut to their first five characters, e.g. "Recharge now" becomes "Recha".
        if (title.length() > 5) {
            return title.substring(0, 5);
        }
        return title;
    }

    private void createMenuPopup(LayoutInflater layoutInflater) {
        FrameLayout popupView = (FrameLayout) layoutInflater.inflate(R.layout.bottom_popup_menu_view, null);
        // -2 is WRAP_CONTENT for both width and height.
        menuPopup = new PopupWindow(popupView, -2, -2);
        menuPopup.setAnimationStyle(R.style.PopupWindowAnimation);
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        menuPopup.setOutsideTouchable(true);
        ListView listView = (ListView) popupView.findViewById(R.id.list);
        String[] itemStringArray = new String[menuIntents.size()];
        // The popup list is built once per createMenu from the map's current keys.
        menuIntents.keySet().toArray(itemStringArray);
        listView.setAdapter(new ArrayAdapter(mContext, R.layout.bottom_menu_item, R.id.text, itemStringArray));
        listView.setOnItemClickListener(new BottomMenuItemClickListener(this));
    }

    final boolean isClickEntry(Intent entryIntent) {
        // Returns true only when this extra holds JSON whose "type" is "click"; an empty or
        // missing extra, another type, or malformed JSON (including a missing "type" key, which
        // getString rejects) yields false.
        String entryRawData = entryIntent.getStringExtra("com.miui.yellowpage.extra.MULTI_MODULE_ENTRY_RAW");
        if (!TextUtils.isEmpty(entryRawData)) {
            try {
                if ("click".equals(new JSONObject(entryRawData).getString("type"))) {
                    return true;
                }
            } catch (JSONException e) {
                Logger.d("BottomMenuLayout", "some error occurred when parsing entryRawData", e);
            }
        }
        return false;
    }

    private void putMenuParams(Intent intent) {
        HashMap params = new HashMap();
        // Flags the launch as coming from this menu; the map is passed as a single extra.
        params.put("mipub_multi_module_from_menu", true);
        intent.putExtra("com.miui.yellowpage.extra.params", params);
    }

    /**
     * The "more" button differs from the others only in its background.
     */
    private Button createMenuButton(LayoutInflater layoutInflater, boolean moreButton) {
        Button button = (Button) layoutInflater.inflate(R.layout.bottom_menu_button, null);
        if (button != null && moreButton) {
            button.setBackgroundResource(R.drawable.bottom_more_btn);
        }
        return button;
    }

    private void addMenuItem(ModuleIntent moduleIntent, LayoutInflater layoutInflater,
                             LayoutParams linearLayoutParams, long index) {
        String title = shortTitle(moduleIntent);
        Intent intent = buildIntent(moduleIntent, index);
        Button button = createMenuButton(layoutInflater, false);
        button.setText(title);
        button.setTag(intent);
        button.setOnClickListener(new BottomMenuTagClickListener(this));
        addView(button, linearLayoutParams);
    }

    private Intent buildIntent(ModuleIntent moduleIntent, long yid) {
        // The extras are added to the intent object that getIntent returns, which is then used
        // both as a button tag and as a map value.
        Intent intent = moduleIntent.getIntent();
        putMenuParams(intent);
        intent.putExtra("source", "mipub_conv_menu");
        intent.putExtra("com.miui.yellowpage.extra.yid", yid);
        return intent;
    }

    private void addMoreButton(LayoutParams linearLayoutParams, LayoutInflater layoutInflater) {
        Button button = createMenuButton(layoutInflater, true);
        button.setText(R.string.menu_more_service);
        addView(button, linearLayoutParams);
        // Added after all item buttons, so it sits at the end of the row.
        button.setOnClickListener(new BottomMenuShowListener(this));
    }
}
