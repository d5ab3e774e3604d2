package im.momo.show.interfaces;

/**
 * A show server call or a show job that failed; the message is meant for the user.
 */
public class ShowException extends Exception {

	private static final long serialVersionUID = 4393386262375406421L;

	public ShowException(String message) {
		super(message);
	}

	public ShowException(String message, Throwable cause) {
		super(message, cause);
	}
}
