package app.telvelio;

import c.c.a.f_2;

/**
 * Wraps a single call on the manager so it can be posted and run later.
 */
public final class RequestPauseRunnable implements Runnable {

	public final f_2 manager;

	public RequestPauseRunnable(f_2 manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.d();
	}

}
