package im.momo.show.interfaces;

import im.momo.show.internal.MomoShowImpl;

/**
 * Hands out the one MomoShow the app shares.
 */
public final class MomoShowFactory {

	private static final MomoShow SINGLETON = new MomoShowImpl();

	public static MomoShow getSingleton() {
		return SINGLETON;
	}
}
