package net.ixlalor.h2launcher.oos;

/**
 * StyleLoaderCallback will be used in StyleConfigurationLoader and StyleResourceLoader, and StyleManager would
 * implements of it.
 */
public interface StyleLoaderCallback {
    /**
     * Called once per configuration load, even when parsing fails part way.
     */
    void onStyleConfigurationLoaded(StyleConfigurationInfo configurationInfo);
    void onStyleResourceLoaded(StyleResourceInfo resourceInfo);
}
