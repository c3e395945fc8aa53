package net.ixlalor.h2launcher;

import android.graphics.Rect;

/**
 * Interface for views that want handle padding on their own.
 */
public interface Insettable {
    void setInsets(Rect insets);
}
