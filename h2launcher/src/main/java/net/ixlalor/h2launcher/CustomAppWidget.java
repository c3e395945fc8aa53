/*
 * Declares what a custom widget reports: provider info, label, icon, preview image, resize mode,
 * default and minimum spans, and layout.
 */
package net.ixlalor.h2launcher;

public interface CustomAppWidget {

    public LauncherAppWidgetProviderInfo getProviderInfo();

    public String getLabel();

    public int getIcon();

    public int getPreviewImage();

    public int getResizeMode();

    public int getSpanX();

    public int getSpanY();

    public int getMinSpanX();

    public int getMinSpanY();

    public int getWidgetLayout();
}
