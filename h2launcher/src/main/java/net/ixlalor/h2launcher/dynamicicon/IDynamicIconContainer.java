/*
 * Declares two container callbacks: updating dynamic icon state and finishing that update.
 */
package net.ixlalor.h2launcher.dynamicicon;

public interface IDynamicIconContainer {

    void updateDynamicIconState();

    void finishUpdateDynamicIconState();

}
