package net.ixlalor.h2launcher.customizations.timewidget;

/**
 * One tile of the time-widget card: a clock style and the thumbnail that shows it.
 */
public class TimeWidgetTileInfo {
    /** The style index as ClockWidget numbers its layouts. */
    public final int clockStyle;
    /** Drawable of the style's thumbnail; 0 when the style has none (the blank style). */
    public final int thumbnailResId;

    public TimeWidgetTileInfo(int clockStyle, int thumbnailResId) {
        this.clockStyle = clockStyle;
        this.thumbnailResId = thumbnailResId;
    }
}
