package net.solbevo.backend;

/** Runs a step while the backend holds its answers, so that they arrive after it. */
public class Held {

	public static void during(Runnable step) {
		// Backend answers requests only under this lock, so none arrive until step returns.
		synchronized (Backend.lock) {
			step.run();
		}
	}
}
