/*
 * Runs the single shared interpreter by calling step() in a loop on one daemon thread, which is
 * started on first use.
 */
package co.ellazo.babblecore;

/** The one interpreter of the process, stepping its entities on a daemon thread. */
public class ThreadedInterpreter extends Interpreter {
	private static ThreadedInterpreter instance;
	private Thread thread;

	public static synchronized ThreadedInterpreter getInstance() {
		if (instance == null) instance = new ThreadedInterpreter();
		return instance;
	}

	public synchronized void start() {
		// A second call to start() does nothing, so only one thread ever steps.
		if (thread != null) return;
		thread = new Thread("interpreter") {
			public void run() {
				while (true) {
					// When step() returns false the loop waits 1 ms instead of spinning, and an
					// interrupt ends the thread.
					if (!step()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		};
		// As a daemon thread it does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
}
