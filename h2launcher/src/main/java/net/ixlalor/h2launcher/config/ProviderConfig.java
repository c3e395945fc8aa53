/*
 * Holds two public authority string constants, one for settings and one for notes.
 */
package net.ixlalor.h2launcher.config;

public class ProviderConfig {
    public static final String AUTHORITY = "net.ixlalor.h2launcher.settings";
    public static final String NOTE_AUTHORITY = "net.ixlalor.h2launcher.settings.note";
}
