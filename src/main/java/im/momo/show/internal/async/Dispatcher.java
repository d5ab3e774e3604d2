package im.momo.show.internal.async;

/**
 * Takes tasks to run later and can be shut down.
 */
public interface Dispatcher {
	void invokeLater(Runnable task);

	void shutdown();
}
