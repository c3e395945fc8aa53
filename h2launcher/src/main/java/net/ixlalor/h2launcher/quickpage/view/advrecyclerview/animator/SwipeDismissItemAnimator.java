package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.animator;

/**
 * Animator for lists whose items are dismissed one by one (the quick page's delete button): a
 * removed item fades out while the items below slide up into its place.
 */
public class SwipeDismissItemAnimator extends GeneralItemAnimator {

    public SwipeDismissItemAnimator() {
        // A dismissed card leaves quickly; the gap closes at the normal move speed.
        setRemoveDuration(150);
    }
}
