package net.ixlalor.h2launcher.quickpage.view;

import android.content.Context;

import com.ixlalor.lib.widget.recyclerview.LinearLayoutManager;

/**
 * Vertical linear layout without predictive item animations: the quick page changes its data
 * and calls notifyDataSetChanged often, which predictive layouts do not support.
 */
public class NpaLinearLayoutManager extends LinearLayoutManager {

    public NpaLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
