package im.momo.show.async;

import com.dorviria.show.types.Group;

import im.momo.show.interfaces.MomoShow;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.types.csbk.EditorChoice;
import im.momo.show.interfaces.types.template.Template;
import im.momo.show.internal.async.Dispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MomoShow calls run on a dispatcher's threads; each result, or the ShowException that stopped
 * it, goes to every listener added.
 */
public class AsyncMomoShow {

	private final MomoShow momoShow;
	private final Dispatcher dispatcher;
	private final List<MomoShowAdapter> listeners = new CopyOnWriteArrayList<MomoShowAdapter>();

	AsyncMomoShow(MomoShow momoShow, Dispatcher dispatcher) {
		this.momoShow = momoShow;
		this.dispatcher = dispatcher;
	}

	public void addListener(MomoShowAdapter listener) {
		listeners.add(listener);
	}

	/**
	 * Stops the dispatcher: calls made after this are dropped.
	 */
	public void shutdown() {
		dispatcher.shutdown();
	}

	public void searchTemplate(final int pos) {
		dispatcher.invokeLater(new Call(MomoShowMethod.TEMPLATE_SEARCH) {
			@Override
			void invoke() throws ShowException {
				Group<Template> templates = momoShow.searchTemplate(pos);
				for (MomoShowAdapter listener : listeners) {
					listener.gotSearchTemplate(templates);
				}
			}
		});
	}

	public void getTemplateSurprise(final String phone, final String name, final boolean loggedIn) {
		dispatcher.invokeLater(new Call(MomoShowMethod.TEMPLATE_SURPRISE) {
			@Override
			void invoke() throws ShowException {
				Template template = momoShow.getTemplateSurprise(phone, name, loggedIn);
				for (MomoShowAdapter listener : listeners) {
					listener.gotTemplateSurprise(template);
				}
			}
		});
	}

	public void addTemplate(final long showId) {
		dispatcher.invokeLater(new Call(MomoShowMethod.TEMPLATE_ADD) {
			@Override
			void invoke() throws ShowException {
				Template template = momoShow.addTemplate(showId);
				for (MomoShowAdapter listener : listeners) {
					listener.addedTemplate(template);
				}
			}
		});
	}

	public void removeTemplate(final long templateId) {
		dispatcher.invokeLater(new Call(MomoShowMethod.TEMPLATE_REMOVE) {
			@Override
			void invoke() throws ShowException {
				momoShow.removeTemplate(templateId);
				for (MomoShowAdapter listener : listeners) {
					listener.removedTemplate(templateId);
				}
			}
		});
	}

	public void addEditorChoice(final EditorChoice editorChoice) {
		dispatcher.invokeLater(new Call(MomoShowMethod.EDITOR_CHOICE_ADD) {
			@Override
			void invoke() throws ShowException {
				momoShow.addEditorChoice(editorChoice);
				for (MomoShowAdapter listener : listeners) {
					listener.addedEditorChoice(editorChoice);
				}
			}
		});
	}

	public void setAccessControl(final long showId, final String imsi, final int range) {
		dispatcher.invokeLater(new Call(MomoShowMethod.ACCESS_CONTROL_SET) {
			@Override
			void invoke() throws ShowException {
				momoShow.setAccessControl(showId, imsi, range);
				for (MomoShowAdapter listener : listeners) {
					listener.updatedAccessControl(showId, range);
				}
			}
		});
	}

	/**
	 * One dispatched call; a ShowException it throws is reported to the listeners with its method.
	 */
	private abstract class Call implements Runnable {
		private final MomoShowMethod method;

		Call(MomoShowMethod method) {
			this.method = method;
		}

		abstract void invoke() throws ShowException;

		@Override
		public void run() {
			try {
				invoke();
			} catch (ShowException e) {
				for (MomoShowAdapter listener : listeners) {
					listener.onException(e, method);
				}
			}
		}
	}
}
