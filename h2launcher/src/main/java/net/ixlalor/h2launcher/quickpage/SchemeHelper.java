/*
 * Supplies the color scheme for the quick page. A default scheme is built from a bundled header
 * image, and a current scheme can be set from a bitmap; getCurrentScheme falls back to the default
 * while none is set. Scheme is an inner class whose colors are read from the helper's resources
 * when it is created. destroySchemes releases both schemes and drops the resources, after which
 * getCurrentScheme returns null and no new scheme may be set.
 */
package net.ixlalor.h2launcher.quickpage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.ixlalor.h2launcher.R;

public class SchemeHelper {
    private Scheme mDefaultScheme;
    private Scheme mCurrentScheme;

    private Resources mResources;

    public SchemeHelper(Resources res) {
        mResources = res;
        mDefaultScheme = new Scheme(BitmapFactory.decodeResource(res, R.drawable.header_image_default));
    }

    public void setSchemeFromImage(Bitmap image) {
        mCurrentScheme = new Scheme(image);
    }

    public Scheme getCurrentScheme() {
        return mCurrentScheme != null ? mCurrentScheme : mDefaultScheme;
    }

    public void destroySchemes() {
        mDefaultScheme.destroy();
        mDefaultScheme = null;

        if (mCurrentScheme != null) {
            mCurrentScheme.destroy();
            mCurrentScheme = null;
        }
        mResources = null;
    }

    @SuppressWarnings("WeakerAccess")
    public class Scheme {
        /**
         * These initializers run during construction and read the outer helper's mResources, so a
         * Scheme can only be built before destroySchemes clears it.
         */
        private int backgroundColor = mResources.getColor(android.R.color.transparent);
        private int widgetBackgroundColor = mResources.getColor(R.color.quick_page_widget_background);
        private int itemBackground = mResources.getColor(R.color.quick_page_item_background_color);
        private int headerContourColor = mResources.getColor(R.color.quick_page_item_header_contour_color_top);

        // Use OnePlus floating button color
        private int floatingButtonColor = mResources.getColor(R.color.floating_button_main_color);

        public Scheme(Bitmap image) {
            // NOP
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public int getWidgetBackgroundColor() {
            return widgetBackgroundColor;
        }

        public int getHeaderContourColor() {
            return headerContourColor;
        }

        public int getItemBackground() {
            return itemBackground;
        }

        public int getFloatingButtonColor() {
            return floatingButtonColor;
        }

        public void destroy() {

        }
    }
}
