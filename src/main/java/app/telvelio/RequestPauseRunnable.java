/*
 * Wraps a call that clears the given Glide instance's memory cache, so the clear can be handed
 * wherever a Runnable is expected.
 */
package app.telvelio;

import com.bumptech.glide.Glide;

public final class RequestPauseRunnable implements Runnable {

	public final Glide manager;

	public RequestPauseRunnable(Glide manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.clearMemory();
	}

}
