/*
 * Base activity that plays custom open and close animations and tracks whether a result-bearing
 * launch is still pending. Every plain startActivity reuses one shared ActivityOptions bundle.
 * Back presses override the pending transition after the superclass has handled the press. The
 * awaiting flag is set by startActivityForResult and cleared by onActivityResult or by the next
 * onStart.
 */
package com.miui.mipub.ui.base;

import android.app.ActivityOptions;
import android.content.Intent;

import com.miui.mipub.MipubApp;
import com.miui.mipub.R;

import miui.app.Activity;

public abstract class BaseActivity extends Activity {
    /**
     * Static, so it is built once, on first use of the class, and shared by every subclass
     * instance.
     */
    private static ActivityOptions openAnimationOptions = ActivityOptions.makeCustomAnimation(MipubApp.getAppContext(),
            R.anim.activity_open_enter, R.anim.activity_open_exit);
    private boolean awaitingResult;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#startActivity(android.content.Intent)
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent, openAnimationOptions.toBundle());
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        awaitingResult = false;
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Android treats a negative request code as a launch that returns no result, so only
        // non-negative codes mark a result as pending.
        if (requestCode >= 0) awaitingResult = true;
        super.startActivityForResult(intent, requestCode);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        awaitingResult = false;
    }
    
    public boolean isAwaitingResult() {
        return awaitingResult;
    }

}
