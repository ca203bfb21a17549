// Stand-in for the vendor yellow-page thumbnail processor: the picture as it is.
package miui.yellowpage;

import android.content.Context;
import android.graphics.Bitmap;

public class ContactThumbnailProcessor {

    public ContactThumbnailProcessor(Context context) {
    }

    public Bitmap processImage(Bitmap bitmap) {
        return bitmap;
    }
}
