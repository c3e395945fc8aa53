/*
 * These tests use FoldersTestSupport to store folders in the favorites provider before the
 * launcher starts, open one by clicking its icon on the workspace, and then act on the open view
 * with touches that enter at the window. Each test then checks both the views and the rows read
 * back from the provider. settle follows every step, because a click, an edit or a drag only shows
 * its result once the model's loader, the task worker and the main looper have run. The scroll bar
 * is checked without real drawing: its onDraw is called on a canvas that only records rectangles.
 */
package net.ixlalor.h2launcher;

import static net.ixlalor.h2launcher.FoldersTestSupport.app;
import static net.ixlalor.h2launcher.FoldersTestSupport.drag;
import static net.ixlalor.h2launcher.FoldersTestSupport.folderIcon;
import static net.ixlalor.h2launcher.FoldersTestSupport.installApps;
import static net.ixlalor.h2launcher.FoldersTestSupport.row;
import static net.ixlalor.h2launcher.FoldersTestSupport.settle;
import static net.ixlalor.h2launcher.FoldersTestSupport.startLauncher;
import static net.ixlalor.h2launcher.FoldersTestSupport.storeFolder;
import static net.ixlalor.h2launcher.FoldersTestSupport.tap;
import static net.ixlalor.h2launcher.FoldersTestSupport.viewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The folders view opened from a folder on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FoldersViewTest {

    /**
     * Gives the ints from..to-1 in order, for example range(2, 30) gives the 28 values 2 through
     * 29; equal bounds give an empty array.
     */
    private static int[] range(int from, int to) {
        int[] out = new int[to - from];
        for (int i = from; i < to; i++) {
            out[i - from] = i;
        }
        return out;
    }

    /** A tap opens the folder with its apps; the name typed is kept; a tap on blank closes it. */
    @Test
    public void tapOpensFolder_nameEditIsStored_blankTapCloses() throws Exception {
        // The apps are installed and the folder row stored before the launcher starts, so the
        // first load finds both.
        installApps(3);
        long folderId = storeFolder("Tools", 3, 4, 0, 1, 2);
        Launcher launcher = startLauncher().get();

        // The click on the folder's icon opens the folders view; settle lets the opening run
        // before the view is inspected.
        folderIcon(launcher, folderId).performClick();
        settle();
        View foldersView = launcher.findViewById(R.id.folders_container);
        assertTrue(launcher.isFoldersViewVisible());
        for (int i = 0; i < 3; i++) {
            assertNotNull("app " + i + " in the folder", viewOf(foldersView, app(i)));
        }
        TextView nameText = foldersView.findViewById(R.id.folder_name_text);
        assertEquals("Tools", nameText.getText().toString());

        // Clicking the shown name switches to the editable field, which must then be visible
        // before text is typed.
        nameText.performClick();
        EditText name = foldersView.findViewById(R.id.folder_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Games");
        // IME_ACTION_DONE ends the edit; the shown name and the stored row are both checked, so
        // the new title must reach the provider and not only the view.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals("Games", nameText.getText().toString());
        assertEquals("Games", row(folderId).title);

        // Above the name header is blank.
        View header = foldersView.findViewById(R.id.folder_header);
        // Halving the header's top puts the tap midway between the view's top and the header, on
        // the blank area.
        tap(foldersView, foldersView.getWidth() / 2f, header.getTop() / 2f);
        assertFalse(launcher.isFoldersViewVisible());
        assertEquals(Launcher.State.WORKSPACE, launcher.getState());
    }

    @Test
    public void swipeDownClosesFolder() throws Exception {
        installApps(2);
        long folderId = storeFolder("Tools", 3, 4, 0, 1);
        Launcher launcher = startLauncher().get();
        folderIcon(launcher, folderId).performClick();
        settle();
        assertTrue(launcher.isFoldersViewVisible());

        View folder = launcher.findViewById(R.id.folder);
        // The finger goes down 10 px below the folder's top and moves down by the folder's height
        // plus 200 in 10 steps, so it ends past the folder's bottom edge.
        drag(folder, folder.getWidth() / 2f, 10, 0, folder.getHeight() + 200, 10);

        assertFalse(launcher.isFoldersViewVisible());
        assertEquals(Launcher.State.WORKSPACE, launcher.getState());
    }

    /** Records where the scroll bar draws its thumb (its second rectangle). */
    private static final class ThumbCanvas extends Canvas {
        /**
         * Counts drawRect calls in one onDraw pass.
         */
        int rects;
        /**
         * Stays -1 unless a second rectangle is drawn, so -1 means no thumb was drawn.
         */
        float thumbTop = -1;

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Pre-increment makes the first call 1 and the second 2; only the second sets
            // thumbTop, and later calls leave it as it is.
            if (++rects == 2) {
                thumbTop = top;
            }
        }
    }

    /**
     * Each call uses a fresh canvas, so the counts belong to a single onDraw pass.
     */
    private static ThumbCanvas drawn(FolderScrollBar bar) {
        ThumbCanvas canvas = new ThumbCanvas();
        bar.onDraw(canvas);
        return canvas;
    }

    /** A short folder shows no scroll bar; in a long one the thumb follows the scrolling. */
    @Test
    public void scrollBarFollowsLongFolder() throws Exception {
        // Thirty apps give the short folder two (apps 0 and 1) and the long folder the other 28
        // (apps 2 to 29).
        installApps(30);
        long shortId = storeFolder("Short", 2, 4, 0, 1);
        long longId = storeFolder("Long", 3, 4, range(2, 30));
        Launcher launcher = startLauncher().get();
        FolderScrollBar bar = launcher.findViewById(R.id.scroller);

        folderIcon(launcher, shortId).performClick();
        settle();
        // Zero rectangles means that the bar drew neither track nor thumb for the two-app folder.
        assertEquals(0, drawn(bar).rects);
        // Back closes the short folder, so the long one opens from the workspace in the same way.
        launcher.onBackPressed();
        settle();

        folderIcon(launcher, longId).performClick();
        settle();
        assertEquals(1f, bar.getAlpha(), 0.01f);
        // Before any scrolling the thumb sits at the bar's top, within half a pixel.
        assertEquals(0f, drawn(bar).thumbTop, 0.5f);

        // A swipe up on the apps scrolls the folder to its end; the thumb goes to the bar's end.
        View folder = launcher.findViewById(R.id.folder);
        // The finger starts 10 px above the folder's bottom and moves 2000 px up in 20 steps,
        // further than the content can scroll.
        drag(folder, folder.getWidth() / 2f, folder.getHeight() - 10, 0, -2000, 20);
        View scroll = launcher.findViewById(R.id.folder_scroll_view);
        assertTrue(scroll.getScrollY() > 0);
        int thumbHeight = launcher.getResources().getDimensionPixelSize(
                R.dimen.folder_scrollbar_thumb_height);
        // At the end the thumb's top is the bar's height less the thumb's height, for example 600
        // - 48 = 552, within one pixel.
        assertEquals(bar.getHeight() - thumbHeight, drawn(bar).thumbTop, 1f);
    }
}
