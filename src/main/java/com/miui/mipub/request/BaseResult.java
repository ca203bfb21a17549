/*
 * Gives each result a state, OK by default. Every enum value carries a string resource id for its
 * default message, and both network states share the same message.
 */
package com.miui.mipub.request;

import com.miui.mipub.R;

public abstract class BaseResult {
    private State mState = State.OK;

    public enum State {
        NETWORK_ERROR(R.string.network_error),
        NETWORK_ACCESS_ERROR(R.string.network_error),
        SERVICE_ERROR(R.string.service_unavailiable),
        OK(android.R.string.ok);
        
        private int mDefaultDescription;

        private State(int defaultDescription) {
            this.mDefaultDescription = defaultDescription;
        }

        public int getDefaultDescription() {
            return this.mDefaultDescription;
        }
    }
}
