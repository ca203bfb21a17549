/*
 * Base for classes that turn a model into a row of the message table. buildContentValues resolves
 * or creates the thread for mAddress, makes sure that thread's mx_seq holds at least "{}", and
 * fills the thread, read, seen, date, address and type columns; subclasses then add their own
 * columns and call insert. When no thread id is found the shared mContentValues stays empty, which
 * subclasses take as the signal to skip the insert.
 */
package com.miui.mipub.mixin.forward;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.util.Logger;
import com.miui.mipub.utils.Tools;

/**
 * We convert some data structure for inserting to Msg table
 */
public abstract class MipubMessagePersister<T> {
	protected Context mContext;
	protected T mModel;
	protected String mAddress;
	/**
	 * Type written to the row: 4 unless a subclass constructor sets another, such as 3 for drafts.
	 */
	protected int mType = 4;
	/**
	 * Shared by build, insert and update and never cleared, so building twice on one instance
	 * overwrites the same keys.
	 */
	protected ContentValues mContentValues = new ContentValues();
	
	public abstract Uri persister();
	
	public void buildContentValues(){
		buildOutgoingContentValues();
	}
	
	public ContentValues getContentValues(){
		return mContentValues;
	}
	
	/**
	 * The uri from the resolver is logged through toSafeString and returned as given, possibly
	 * null.
	 */
	protected Uri insert(){
		ContentResolver resolver = mContext.getContentResolver();
        Uri msgUri = resolver.insert(MipubDbInfo.Msg.CONTENT_URI, mContentValues);
        
        Logger.d("MipubMessagePersister","insert hms message to hms table and return the uri :%s",
        		msgUri!=null ? msgUri.toSafeString():"");
        
        return msgUri;
	}
	
	protected void buildOutgoingContentValues(){
		long threadId = getOrCreateThreadId();
		
		if(threadId > 0){
			mContentValues.put("thread_id", threadId);
			// Rows built here are marked read and seen, and dated with the current time in
			// milliseconds.
			mContentValues.put("read", 1);
			mContentValues.put("seen", 1);
			mContentValues.put("date", System.currentTimeMillis());
			mContentValues.put("address", mAddress);
			mContentValues.put("type", mType);
			
		}else{
			Logger.w("MipubMessagePersister","this is a bad message , because this message data address %s " +
					"we can not get thread with the address",mAddress);
		}
	}
	
	/**
	 * A thread missing from the conversations query also counts as empty and gets the default,
	 * while a null cursor counts as not empty.
	 */
	protected long getOrCreateThreadId(){
		long threadId = MipubDbInfo.Threads.getOrCreateThreadId(mContext, mAddress);
		if (threadId > 0) {
			ContentResolver cr = mContext.getContentResolver();
			boolean isEmpty = isThreadSeqEmpty(cr, threadId);
			if (isEmpty) {
				// give the thread an empty sequence object
				initThreadSeqDefaultValue(cr, threadId);
			}
		}
		return threadId;
	}
	
	/**
	 * @param cr
	 * @param threadId
	 * @return whether the 'mx_seq' of this thread is null or ''
	 */
	private boolean isThreadSeqEmpty(ContentResolver cr, long threadId){
		boolean isEmpty = false;
		String selection = "_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(threadId) }; 
		String[] projection = new String[] { "mx_seq" }; 
		
		Cursor cursor = cr.query(MipubDbInfo.Threads.CONVERSATIONS_URI, projection, selection, selectionArgs, null);
		if(cursor != null){
			try{
				if(cursor.moveToFirst()){
					String seq = cursor.getString(0);
					isEmpty = TextUtils.isEmpty(seq);
				}else{
					isEmpty = true;
				}
			}finally{
				Tools.closeQuietly(cursor);
			}
		}
		
		return isEmpty;
	}
	
	private void initThreadSeqDefaultValue(ContentResolver cr, long threadId){
		ContentValues values = new ContentValues(1);
		values.put("mx_seq", "{}");
		String selection = "_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(threadId) }; 

		cr.update(MipubDbInfo.Threads.CONVERSATIONS_URI, values, selection, selectionArgs);
	}
}
