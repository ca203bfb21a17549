/*
 * Lists the three modes for the conversation screen's bottom panel.
 */
package com.miui.mipub.ui;

enum MipubConversationActivity$BottomPanelState {
    STATE_EDIT, STATE_FORBIDDEB, STATE_MENU;
}
