// Stand-in for the vendor framework's BitmapFactory: the framework's own decoders.
package miui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.io.InputStream;

public class BitmapFactory {

    public static Bitmap decodeResource(Resources res, int id) {
        return android.graphics.BitmapFactory.decodeResource(res, id);
    }

    public static Bitmap decodeStream(InputStream in) {
        return android.graphics.BitmapFactory.decodeStream(in);
    }
}
