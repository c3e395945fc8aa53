package net.ixlalor.h2launcher.quickpage.rebound;

/**
 * The SpringListener interface can be implemented by classes that need to know about Spring
 * events. Register your listeners on a Spring with the addListener() method.
 *
 * @see Spring
 * @see SpringConfigRegistry
 */
public interface SpringListener {

	/**
	 * Fired when a Spring moves from rest at the beginning of a new animation loop.
	 *
	 * @param spring spring
	 */
	public void onSpringActivate(Spring spring);

	/**
	 * Fired each time a Spring is advanced during an animation loop. If a Spring is
	 * undergoing a long animation over multiple frames its at rest state may not have
	 * changed, but this event will continue to fire.
	 *
	 * @param spring spring
	 */
	public void onSpringUpdate(Spring spring);

	/**
	 * The spring at rest event is dispatched when a spring has achieved a resting
	 * state and its motion has stopped.
	 *
	 * @param spring spring
	 */
	public void onSpringAtRest(Spring spring);


	/**
	 * Fired when the spring's end state has changed.
	 *
	 * @param spring spring
	 */
	public void onSpringEndStateChange(Spring spring);

	/**
	 * Fired when a spring in a chain is updated, together with the spring below it.
	 *
	 * @param spring spring
	 * @param below the next spring in the chain
	 */
	public void onSpringChainUpdate(Spring spring, Spring below);
}
