/*
 * Base for loaders that keep a Context and report results through a StyleLoaderCallback passed to
 * load.
 */
package net.ixlalor.h2launcher.oos;

import android.content.Context;

public abstract class BaseLoader {
    Context mContext;

    public BaseLoader(Context context) {
        mContext = context;
    }

    protected abstract void load(StyleLoaderCallback callback);
    protected abstract void reload();
}
