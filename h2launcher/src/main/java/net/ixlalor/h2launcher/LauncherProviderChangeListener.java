/*
 * Callbacks for changes to launcher data, settings, the widget host and extracted colors.
 */
package net.ixlalor.h2launcher;

public interface LauncherProviderChangeListener {

    void onLauncherProviderChange();

    void onSettingsChanged(String key, boolean value);

    void onAppWidgetHostReset();

    void onExtractedColorsChanged();
}
