package net.ixlalor.h2launcher.quickpage.rebound;

/**
 * The SpringSystemListener interface can be implemented by user code that
 * needs to know about the solver loop lifecycle of a SpringSystem. Implement
 * your class and register it with the SpringSystem's {@link BaseSpringSystem#addSpringSystemListener(SpringSystemListener)} method.
 * Typically your implementation would back-propagate spring state into
 * your views, though you may wish to do so in an onBeforeIntegrate call.
 *
 * @see BaseSpringSystem
 */
public interface SpringSystemListener {

	/**
	 * Called before the system processes all Spring solvers for the current
	 * time step.
	 *
	 * @param springSystem spring system
	 */
	public void onBeforeIntegrate(BaseSpringSystem springSystem);

	/**
	 * Called after the system processes all Spring solvers for the current
	 * time step.
	 *
	 * @param springSystem spring system
	 */
	public void onAfterIntegrate(BaseSpringSystem springSystem);
}
