package im.momo.show.async;

import com.dorviria.show.types.Group;

import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.types.csbk.EditorChoice;
import im.momo.show.interfaces.types.template.Template;

/**
 * Listener for AsyncMomoShow: one method per call, each doing nothing until overridden. They run
 * on the dispatcher's threads, not the UI thread.
 */
public class MomoShowAdapter {

	public void gotSearchTemplate(Group<Template> templates) {
	}

	public void gotTemplateSurprise(Template template) {
	}

	public void addedTemplate(Template template) {
	}

	public void removedTemplate(long templateId) {
	}

	public void addedEditorChoice(EditorChoice editorChoice) {
	}

	public void updatedAccessControl(long showId, int range) {
	}

	public void onException(ShowException e, MomoShowMethod method) {
	}
}
