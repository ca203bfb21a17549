/*
 * Persists a slideshow message or draft, using only its first slide. persister runs the base
 * thread and address step, then adds the slide text, a snippet, an mx_type derived from the
 * slide's media and a JSON mx_extension describing that media, and inserts the row. update reruns
 * the whole build and writes the result over an existing row.
 */
package com.miui.mipub.mixin.forward;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.model.SlideModel;
import com.miui.mipub.model.SlideshowModel;
import com.miui.mipub.model.TextModel;
import com.miui.mipub.util.Logger;

import org.json.JSONObject;

public class MipubGraphicMessagePersister extends MipubMessagePersister<SlideshowModel>{
	
	public MipubGraphicMessagePersister(Context context,String address,SlideshowModel SlideshowModel,int msgType){
		this.mContext = context;
		this.mAddress = address;
		this.mModel = SlideshowModel;
		this.mType = msgType;
	}


	@Override
	public Uri persister() {
		buildContentValues();
		if(mContentValues.size()<=0){
			return null;
		}
		
		return insert();
	}


	@Override
	public void buildContentValues() {
		super.buildContentValues();
		if(mContentValues.size() > 0){
			putSlideModelToContentValues(mModel,mContentValues);
		}
	}
	

	protected void putSlideModelToContentValues(SlideshowModel slideshow, ContentValues values) {
		// Only the first slide is stored; mx_extension is written even when no extension could be
		// built, as an empty string.
		SlideModel slideModel = slideshow.get(0);
		if(slideModel !=null){
			if(slideModel.getText() !=null){
				values.put("mx_content",  slideModel.getText().getText());
			}
			values.put("snippet"     , getSnippet(slideModel));
			values.put("mx_type"       , getMxType(slideModel));
		}
		JSONObject slideJosn = MipubMessageLogicHelper.buildMxExtension(slideModel);
		values.put("mx_extension"         , slideJosn != null ? slideJosn.toString() : "");

	}
	
    /**
     * Falls back from the slide's text to one string resource when an image is present, then to
     * another when the snippet is still empty, so a slide with no text still gets a resource
     * string.
     */
    private String getSnippet(SlideModel slideModel) {
        String  snippet = null;

        TextModel tm = slideModel.getText();
        if (tm != null) {
            snippet = tm.getText();
        }
        if (TextUtils.isEmpty(snippet) && slideModel.getImage() != null) {
            snippet = mContext.getResources().getString(2131296470);
        }

        if (TextUtils.isEmpty(snippet)) {
            snippet = mContext.getResources().getString(2131296263);
        }
        return snippet;
    }
    
    public void update(Uri Uri){
		// Unlike the text persister, this rebuilds every column, so thread id, read, seen, date,
		// address and type are refreshed as well.
		buildContentValues();
		ContentResolver resolver = mContext.getContentResolver();
		resolver.update(Uri, mContentValues, null, null);	
		Logger.d("MipubGraphicMessagePersister","this uri be updated by : %s",Uri.toSafeString());
    }
    
	private int getMxType(SlideModel slideModel){
		// Audio is checked before image and image before video, the same order used to pick the
		// media for mx_extension; a slide with both audio and an image gets 3, and one with no
		// media gets 0.
		int mxType = 0;
		if(slideModel.hasAudio()){
			mxType = 3;
		}else if(slideModel.hasImage()){
			mxType = 2;
		}else if(slideModel.hasVideo()){
			mxType = 4;
		}
		
		return mxType;
	}
}
