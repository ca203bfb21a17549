/*
 * Holds the data shown for one address: number, name, nickname, label, photo id, account type and
 * flags. Its identity rests only on a comparison key, which setNumber sets to the number.
 * setNumber also derives the marked flag, the account flag and the combined name-and-number
 * string, and getName and getDisplayNumber fall back to or trim that number. The static side wraps
 * a ContactFinder and a ContactPhotoLoader that only init(Context) creates, so init must run
 * before findByNumber, refresh, startLoading, clearCache or any photo call.
 */
package com.miui.mipub.data;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.miui.mipub.R;
import com.miui.mipub.ui.ActivityUtils;

import java.util.HashSet;

import miui.yellowpage.MiPubUtils;

public class Contact {
    private static char[] separators;
    private static ContactPhotoLoader imageLoader;
    static final HashSet mListeners;
    static ContactFinder contactFinder;
    private static final String[] specialNumbers = new String[]{"12520"};
    /**
     * The only input to equals and hashCode, so two Contacts with the same number count as one in
     * sets, in contains checks and in ContactList.
     */
    String comparisonKey;
    long dataId;
    long methodId;
    int sortIndex;
    String mAccountType;
    String nameSuffix;
    long mRawContactId;
    String mName;
    String nickname;
    private boolean numberSet;
    private String displayNumber;
    private String nameAndNumber;
    String mNumber;
    boolean xiaomiAccount;
    long personId;
    long mPhotoId;
    String mLabel;
    int type;
    String photoUri;
    String sortKey;
    boolean starred;
    /**
     * Volatile so a write from one thread is seen by others without locking; init starts ready at
     * true.
     */
    volatile boolean ready;
    volatile boolean loading;
    private boolean marked;
    private boolean self;
    boolean seen;

    static {
        separators = new char[]{',', ';'};
        contactFinder = null;
        imageLoader = null;
        mListeners = new HashSet();
    }

    Contact(String number) {
        init(number, "");
    }

    /**
     * Builds the special self entry, keyed by the fixed string "Self_Item_Key" instead of a phone
     * number.
     */
    private Contact(boolean isSelf) {
        init("Self_Item_Key", "");
        this.self = isSelf;
    }

    /**
     * setNumber sets numberSet to true, so it is cleared afterwards: a number given at
     * construction does not count as set.
     */
    private void init(String number, String name) {
        this.methodId = -1;
        this.mName = name;
        this.nickname = "";
        setNumber(number);
        this.numberSet = false;
        this.mLabel = "";
        this.personId = 0;
        this.mPhotoId = 0;
        this.type = 0;
        this.ready = true;
        this.seen = false;
        this.starred = false;
        this.sortKey = "";
    }

    /**
     * Clears the person data but keeps mNumber and comparisonKey, so equality and set membership
     * are unchanged; nameAndNumber falls back to the bare number.
     */
    final void reset() {
        this.methodId = -1;
        this.sortIndex = 0;
        this.mRawContactId = 0;
        this.mName = null;
        this.nickname = null;
        this.nameAndNumber = this.mNumber;
        this.mLabel = null;
        this.personId = 0;
        this.type = 0;
        this.photoUri = null;
        this.mPhotoId = 0;
        this.seen = false;
        this.starred = false;
        this.mAccountType = null;
    }

    public long getPhotoId() {
        return this.mPhotoId;
    }

    public String toString() {
        return String.format("{ number=%s, name=%s, nickname=%s, nameAndNumber=%s, label=%s, person_id=%d, hash=%d method_id=%d }",
                this.mNumber != null ? this.mNumber : "null",
                this.mName != null ? this.mName : "null",
                this.nickname != null ? this.nickname : "null",
                this.nameAndNumber != null ? this.nameAndNumber : "null",
                this.mLabel != null ? this.mLabel : "null",
                this.personId, hashCode(), this.methodId);
    }

    /**
     * Delegates to the finder built by init(Context); before init that static is null.
     */
    public static Contact findByNumber(String number) {
        return contactFinder.getContact(number);
    }

    public static void clearCache() {
        imageLoader.clear();
    }

    static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Only name and number shape the result. Example: name "Ann" and number "123" give "Ann
     * <123>"; a null name gives just "123".
     */
    public static String formatName(String name, String number, String nameSuffix) {
        return name != null ? name + " <" + number + ">" : number;
    }

    public Contact refresh(boolean loadAll, boolean loadEmail) {
        contactFinder.refreshContact(this, loadAll, loadEmail);
        return this;
    }

    public synchronized String getNumber() {
        return this.mNumber;
    }

    /**
     * For account addresses MiPubUtils trims the domain suffix on each call; other numbers are
     * returned as stored.
     */
    public synchronized String getDisplayNumber() {
        return this.xiaomiAccount ? MiPubUtils.trimDomainSuffix(this.mNumber) : this.mNumber;
    }

    public synchronized void setNumber(String number) {
        this.mNumber = number;
        this.comparisonKey = number;
        this.displayNumber = this.mNumber;
        this.xiaomiAccount = MiPubUtils.isXiaomiAccount(this.mNumber);
        // The marked lookup runs only for non-account numbers; for account numbers marked keeps
        // its earlier value.
        if (!this.xiaomiAccount) {
            this.marked = ActivityUtils.isMarkedNumber(this.mNumber);
        }
        updateNameAndNumber();
        this.numberSet = true;
    }

    /**
     * A null or empty name falls back to the display number, so a contact with no name shows its
     * number.
     */
    public synchronized String getName() {
        String name;
        if (TextUtils.isEmpty(this.mName)) {
            name = getDisplayNumber();
        } else {
            name = this.mName;
        }
        return name;
    }

    public synchronized String getComparisonKey() {
        return this.comparisonKey;
    }

    final void updateNameAndNumber() {
        this.nameAndNumber = formatName(this.mName, this.mNumber, this.nameSuffix);
    }

    public synchronized boolean isSeen() {
        return this.seen;
    }

    public static void clearListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    public synchronized boolean isXiaomiAccount() {
        return this.xiaomiAccount;
    }

    public String getExtra() {
        return this.extra;
    }

    /**
     * Matches equals by hashing only comparisonKey.
     */
    public int hashCode() {
        return this.comparisonKey.hashCode();
    }

    public boolean equals(Object o) {
        boolean equal = false;
        // Compares only comparisonKey; null gives false, and a non-Contact argument gives false via
        // the caught ClassCastException.
        if (o == null) {
            return false;
        }
        try {
            Contact that = (Contact) o;
            if (this.comparisonKey == null) {
                if (that.comparisonKey == null) {
                    equal = true;
                }
            } else {
                equal = this.comparisonKey.equals(that.comparisonKey);
            }
            return equal;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Takes the application context so the long-lived statics do not hold the caller's context. It
     * then builds the finder, the photo loader with its two placeholder drawables, and the
     * recipient id cache.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        contactFinder = new ContactFinder(appContext);
        imageLoader = new ContactPhotoLoader(appContext, R.drawable.ic_contact_unknown_picture, R.drawable.ic_contact_yellowpage_default_pic);
        RecipientIdCache.init(appContext);
    }

    public static void startLoading() {
        // A loadState of 1 means no new loader is started; any other value starts a fresh
        // AllContactsLoader thread.
        if (contactFinder.loadState.get() != 1) {
            Thread loaderThread = new AllContactsLoader();
            loaderThread.setName("AllContactsLoader");
            // The lowest priority, so loading yields to UI work.
            loaderThread.setPriority(Thread.MIN_PRIORITY);
            loaderThread.start();
        }
    }

    public static void bindPhoto(ImageView imageView, Contact contact) {
        imageLoader.loadPhoto(imageView, contact);
    }

    public static void pauseImageLoading() {
        imageLoader.pause();
    }

    public static void resumeImageLoading() {
        imageLoader.resume();
    }

    String extra = null;
}
