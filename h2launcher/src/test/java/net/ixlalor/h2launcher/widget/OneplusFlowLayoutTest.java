/*
 * Inflates the frequent-apps grid layout, adds six plain views to its flow layout, and measures it
 * at an exact 320 px width with unbounded height. After layout, the test checks where the children
 * land, the grid's height and its row count against the spacing and column values set in the
 * layout.
 */
package net.ixlalor.h2launcher.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import net.ixlalor.h2launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OneplusFlowLayoutTest {

    @Test
    public void frequentAppsGridWrapsItsSlotsIntoRowsFromTheLayoutAttributes() {
        Context context = RuntimeEnvironment.getApplication();
        View root = View.inflate(context, R.layout.frequent_apps_grid, null);
        OneplusFlowLayout grid = (OneplusFlowLayout) root.findViewById(R.id.apps_grid);
        for (int i = 0; i < 6; i++) {
            grid.addView(new View(context));
        }

        grid.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());

        // 4 columns of 64 in 320 leave 64 for padding 8*2 + spacing 8*3, scaled by 1.6 to 13.
        assertEquals(13, grid.getChildAt(0).getLeft());
        // Each later column starts 64 + 13 = 77 further on, so column 1 starts at 13 + 77 = 90 and
        // column 3 at 13 + 3 × 77 = 244.
        assertEquals(90, grid.getChildAt(1).getLeft());
        assertEquals(244, grid.getChildAt(3).getLeft());
        // With four columns, the fifth child wraps to the second row at the same left padding.
        assertEquals(13, grid.getChildAt(4).getLeft());
        assertEquals(88, grid.getChildAt(4).getTop());
        assertEquals(168, grid.getMeasuredHeight());
        // Six children in rows of four make two rows.
        assertEquals(2, grid.getRowCount());
    }
}
