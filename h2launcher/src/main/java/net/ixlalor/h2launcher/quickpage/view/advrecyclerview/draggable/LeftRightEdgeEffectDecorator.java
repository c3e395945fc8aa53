/*
 * Edge-effect decorator that gives the base class direction code 0 for its first edge and 2 for
 * its second; any other edge index throws IllegalArgumentException.
 */
package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

class LeftRightEdgeEffectDecorator extends BaseEdgeEffectDecorator {

    public LeftRightEdgeEffectDecorator(RecyclerView recyclerView) {
        super(recyclerView);
    }

    // Maps edge 0 and 1 to the left and right edge directions
    @Override
    protected int getEdgeDirection(int no) {
        switch (no) {
            case 0:
                return 0;
            case 1:
                return 2;
            default:
                throw new IllegalArgumentException();
        }
    }
}
