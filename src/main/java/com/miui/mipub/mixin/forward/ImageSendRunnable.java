/*
 * Makes one send attempt for a stored image message. It gets a service token, uploads the image at
 * uri when one is given, then asks MipubSenderService to send the stored row by messageId. If the
 * token is missing or the upload fails, the row's type is set to 5 through MipubMessageHelper. A
 * token failure also posts an AccountPermissionTask to the service's handler.
 */
package com.miui.mipub.mixin.forward;

import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.util.Logger;
import com.miui.mipub.mixin.forward.ForwardUtils.ServiceTokenHelper;

class ImageSendRunnable implements Runnable
{
  /**
   * Local uri string of the image. Empty or null means the upload is taken as already done, and
   * the message is sent as it is.
   */
  String uri=null;
  long messageId=0;

  final MipubRichMessageSenderService service;
  
  public ImageSendRunnable(MipubRichMessageSenderService service, String uri, long messageId)
  {
    this.service = service;
    this.uri = uri;
    this.messageId = messageId;
  }
  
  public void run()
  {
    String tokenStr = ServiceTokenHelper.getServiceToken(MipubApp.getAppContext(), "galaxy-fds");
    if (!TextUtils.isEmpty(tokenStr))
    {
      if (TextUtils.isEmpty(this.uri)) {
        Logger.debug("MipubRichMessageSenderService", "uri is null, it seems image has uploaded success, send directly");
        MipubSenderService.sendStoredMessage(this.service.getBaseContext(), this.messageId);
    } else {
        // upload returns the remote url for the message; an empty or null result is treated as a
        // failed upload.
        String uploadedUrl = service.getSender(tokenStr).upload(this.messageId, Uri.parse(this.uri));
      if (!TextUtils.isEmpty(uploadedUrl))
      {
          Logger.info("MipubRichMessageSenderService", "upload image success, url=%s.", uploadedUrl);
           MipubSenderService.sendStoredMessage(this.service.getBaseContext(), this.messageId);
      }
        else
      {
          Logger.debug("MipubRichMessageSenderService", "upload image filed, send message failed.");
          MipubMessageHelper.updateTypeByUri(MipubApp.getAppContext(), MipubMsgContract.CONTENT_URI, 5, "_id = " + this.messageId);
      }
    }
    }
    else
    {
      Logger.debug("MipubRichMessageSenderService", "upload file error because the erviceToken is error");
      MipubMessageHelper.updateTypeByUri(MipubApp.getAppContext(), MipubMsgContract.CONTENT_URI, 5, "_id = " + this.messageId);
      // The task is posted to the service's handler thread and is given this runnable.
      this.service.handler.post(new AccountPermissionTask(this));
    }
  }
}
