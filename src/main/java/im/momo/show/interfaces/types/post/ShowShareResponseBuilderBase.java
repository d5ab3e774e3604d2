/*
 * Wraps one ShowShareResponse and sends each with-value to its void setter, returning itself cast
 * to GeneratorT so chaining still works.
 */
package im.momo.show.interfaces.types.post;

public class ShowShareResponseBuilderBase<GeneratorT extends ShowShareResponseBuilderBase<GeneratorT>> {

	private ShowShareResponse instance;

	protected ShowShareResponseBuilderBase(ShowShareResponse aInstance) {
		instance = aInstance;
	}

	protected ShowShareResponse getInstance() {
		return instance;
	}

	public GeneratorT withId(long aValue) {
		instance.setId(aValue);
		return (GeneratorT)this;
	}

	/**
	 * The Sites object is stored by reference, so changes made to it later show up in the
	 * response.
	 */
	public GeneratorT withSites(ShowShareResponse.Sites aValue) {
		instance.setSites(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withSms(ShowShareResponse.Status aValue) {
		instance.setSms(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withTimeline(ShowShareResponse.Status aValue) {
		instance.setTimeline(aValue);
		return (GeneratorT)this;
	}

}
