// A small working replacement for the owngallery Application class (the manifest's application):
// it keeps the display size in px, filled when the app starts, and converts dp to px.
package org.ece.owngallery.ui.helpercomponent;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ApplicationOwnGallery extends Application {
    public static Point displaySize = new Point();

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dpToPx(float dp) {
        return (int) Math.ceil(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
