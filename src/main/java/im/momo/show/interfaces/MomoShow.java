package im.momo.show.interfaces;

import com.dorviria.show.types.Group;
import com.dorviria.show.types.Show;

import im.momo.show.interfaces.types.DeviceInfo;
import im.momo.show.interfaces.types.csbk.EditorChoice;
import im.momo.show.interfaces.types.post.DeviceBindPost;
import im.momo.show.interfaces.types.post.ShowCreate;
import im.momo.show.interfaces.types.post.ShowEdit;
import im.momo.show.interfaces.types.post.ShowShare;
import im.momo.show.interfaces.types.post.ShowShareResponse;
import im.momo.show.interfaces.types.template.Template;

/**
 * The show server's calls. Each one blocks until the server answers, so it runs off the UI thread,
 * and throws ShowException, with the server's message when it gave one, on any failure.
 */
public interface MomoShow {

	Show createSingleShow(ShowCreate show) throws ShowException;

	Show editShow(ShowEdit show) throws ShowException;

	/**
	 * Deletes a show; returns the show that now stands in its place, or null when none does.
	 */
	Show destroyShow(long id) throws ShowException;

	/**
	 * Shows of a scope ("all", "relation", "user"), newest first, between the timestamps (0 for
	 * no bound).
	 */
	Group<Show> getShowList(String scope, long startTimestamp, long endTimestamp, int limit) throws ShowException;

	Group<Show> getShowList(String scope, long startTimestamp, long endTimestamp, int limit, long uid)
			throws ShowException;

	/**
	 * The full public list, for the management options.
	 */
	Group<Show> getMassList(long startTimestamp, long endTimestamp, int limit) throws ShowException;

	ShowShareResponse shareShow(ShowShare share) throws ShowException;

	DeviceInfo bindDevice(DeviceBindPost post) throws ShowException;

	Group<Template> searchTemplate(int pos) throws ShowException;

	Template getTemplateSurprise(String phone, String name, boolean loggedIn) throws ShowException;

	Template addTemplate(long showId) throws ShowException;

	void removeTemplate(long templateId) throws ShowException;

	void addEditorChoice(EditorChoice editorChoice) throws ShowException;

	void setAccessControl(long showId, String imsi, int range) throws ShowException;
}
