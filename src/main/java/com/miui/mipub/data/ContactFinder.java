/*
 * Keeps one Contact per number in a map. getContact creates a missing contact and fills it from
 * the account detail table, and loadAll passes every stored address through getContact. The
 * finder's lock covers both the map and that first fill, so each number is queried only when it is
 * first added.
 */
package com.miui.mipub.data;

import android.content.Context;
import android.database.Cursor;

import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.util.CommonTools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds contacts by number (an account's address) and fills in their names from the stored
 * account details. loadState is 1 once every stored account has been loaded.
 */
class ContactFinder {

    /**
     * Set to 1 here only at the end of loadAll.
     */
    final AtomicInteger loadState = new AtomicInteger(0);
    private final Context context;
    private final Map<String, Contact> contacts = new HashMap<String, Contact>();

    ContactFinder(Context context) {
        this.context = context;
    }

    synchronized Contact getContact(String number) {
        Contact contact = contacts.get(number);
        if (contact == null) {
            contact = new Contact(number);
            contacts.put(number, contact);
            // The query runs while the finder is locked, so other getContact calls wait for it.
            refreshContact(contact, false, false);
        }
        return contact;
    }

    /**
     * Only the first matching row is used; with no row or a null cursor the contact keeps its
     * fields.
     */
    void refreshContact(Contact contact, boolean loadAll, boolean loadEmail) {
        Cursor cursor = context.getContentResolver().query(MipubDetailInfo.DETAIL_ITEM_URI,
                new String[]{"name", "iconUrl"}, "address = ?", new String[]{contact.getNumber()}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Locking the contact makes the name, photo and derived fields change together.
                synchronized (contact) {
                    contact.mName = cursor.getString(0);
                    contact.photoUri = cursor.getString(1);
                    contact.updateNameAndNumber();
                }
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
    }

    /**
     * Loads every stored account into the cache.
     */
    void loadAll() {
        Cursor cursor = context.getContentResolver().query(MipubDetailInfo.DETAIL_ITEM_URI,
                new String[]{"address"}, "address IS NOT NULL", null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                getContact(cursor.getString(0));
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        // Also set when the cursor was null, so 1 means the pass finished, not that rows were
        // found.
        loadState.set(1);
    }
}
