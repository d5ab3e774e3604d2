package im.momo.show.async;

import im.momo.show.interfaces.MomoShowFactory;
import im.momo.show.internal.async.DispatcherFactory;

/**
 * getInstance builds an AsyncMomoShow with its own dispatcher, which its owner shuts down;
 * getSingleton returns one shared instance that stays up.
 */
public final class AsyncMomoShowFactory {

	private static final DispatcherFactory dispatcherFactory = new DispatcherFactory();

	private static AsyncMomoShow singleton;

	public static AsyncMomoShow getInstance() {
		return new AsyncMomoShow(MomoShowFactory.getSingleton(), dispatcherFactory.getInstance());
	}

	public static AsyncMomoShow getInstance(int threadCount) {
		return new AsyncMomoShow(MomoShowFactory.getSingleton(), dispatcherFactory.getInstance(threadCount));
	}

	public static synchronized AsyncMomoShow getSingleton() {
		if (singleton == null) {
			singleton = getInstance();
		}
		return singleton;
	}
}
