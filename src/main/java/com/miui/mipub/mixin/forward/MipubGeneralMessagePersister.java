/*
 * Persists a plain-text message or draft into the message table: persister fills the base thread
 * and address columns, adds the text and a body-only mx_extension, and inserts the row, while
 * update rewrites just the text columns of an existing row.
 */
package com.miui.mipub.mixin.forward;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class MipubGeneralMessagePersister extends MipubMessagePersister<String>{
	
	public MipubGeneralMessagePersister(Context context,String address,String msgText,int msgType){
		this.mContext = context;
		this.mAddress = address;
		this.mModel = msgText;
		this.mType = msgType;
	}


	@Override
	public Uri persister() {
		buildContentValues();
		// The base step leaves the values empty when no thread id was found, so nothing is
		// inserted and null is returned.
		if(mContentValues.size()<=0){
			return null;
		}
		
		return insert();
	}


	@Override
	public void buildContentValues() {
		super.buildContentValues();
		if(mContentValues.size() > 0){
			 mContentValues.put("snippet"      , mModel);
			 mContentValues.put("mx_content"  , mModel);
			 mContentValues.put("mx_type"       , 0);
			 JSONObject extJson  = MipubMessageLogicHelper.buildMxExtension(mModel);
			 mContentValues.put("mx_extension"         , extJson !=null ? extJson.toString():"");
		}
		
	}
	
	/**
	 * On a fresh instance only snippet and mx_content are written, so the row's thread, date and
	 * type stay as they were.
	 */
	public void update(Uri uri){
		mContentValues.put("snippet"      , mModel);
		mContentValues.put("mx_content"  , mModel);
		ContentResolver resolver = mContext.getContentResolver();

		resolver.update(uri, mContentValues, null, null);	
	}
}
