/*
 * Holds an address and a callback until run, then hands both unchanged to
 * ContactLookup.postBlockStatus.
 */
package com.miui.mipub.data;

/**
 * Runs a block status lookup on ContactLookup's executor.
 */
class BlockStatusQueryTask implements Runnable {

    private final ContactLookup owner;
    private final String address;
    private final BlockStatusCallback callback;

    BlockStatusQueryTask(ContactLookup owner, String address, BlockStatusCallback callback) {
        this.owner = owner;
        this.address = address;
        this.callback = callback;
    }

    /**
     * Does no lookup itself; all the work is in the owner.
     */
    public void run() {
        owner.postBlockStatus(address, callback);
    }
}
