/*
 * Declares what a dynamic shortcut exposes: registering and unregistering a data provider,
 * requesting data, reacting to its change and returning it as a string-keyed map. It also covers
 * invalidation and a static drawable, config and icon-cache refresh, animation start and end
 * tracking, and building its BubbleTextView.
 */
package net.ixlalor.h2launcher.dynamicicon;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

import net.ixlalor.h2launcher.BubbleTextView;
import net.ixlalor.h2launcher.FastBitmapDrawable;

public interface IDynamicShortcut {

    boolean needRegisterDataProvider();

    void registerDataProvider();

    void unregisterDataProvider();

    boolean requestData();

    void onDataChanged();

    Map<String, Object> getCurrentData();

    boolean needInvalidate();

    FastBitmapDrawable getStaticDrawable();

    void initFlags();

    void refreshConfig();

    void onAnimationStart();

    void onAnimationEnd();

    boolean isRunningAnimation();

    void updateIconCache();

    BubbleTextView createShortcutView(Context context, ViewGroup container, boolean boldText, int shortcutId);

}
