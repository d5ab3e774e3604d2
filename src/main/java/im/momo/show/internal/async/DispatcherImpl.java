package im.momo.show.internal.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of daemon threads. Tasks handed in after shutdown are dropped.
 */
final class DispatcherImpl implements Dispatcher {

	private static final AtomicInteger count = new AtomicInteger();

	private final ExecutorService executor;

	DispatcherImpl(int threadCount) {
		executor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "MomoShow Dispatcher-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	@Override
	public void invokeLater(Runnable task) {
		try {
			executor.execute(task);
		} catch (RejectedExecutionException e) {
			// shut down: the task is dropped
		}
	}

	@Override
	public void shutdown() {
		executor.shutdown();
	}
}
