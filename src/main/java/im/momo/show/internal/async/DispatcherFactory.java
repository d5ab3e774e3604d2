package im.momo.show.internal.async;

/**
 * Each call returns a new DispatcherImpl; the no-argument form passes 5.
 */
public final class DispatcherFactory {
	private String dispatcherImpl;

	public Dispatcher getInstance(int threadCount) {
		return new DispatcherImpl(threadCount);
	}

	public Dispatcher getInstance() {
		return getInstance(5);
	}
}
