/*
 * Wraps one ShowShare and sends each with-value to its setter, returning itself cast to GeneratorT
 * so a chain keeps the concrete builder type.
 */
package im.momo.show.interfaces.types.post;

public class ShowShareBuilderBase<GeneratorT extends ShowShareBuilderBase<GeneratorT>> {

	private ShowShare instance;

	protected ShowShareBuilderBase(ShowShare aInstance) {
		instance = aInstance;
	}

	protected ShowShare getInstance() {
		return instance;
	}

	public GeneratorT withId(long aValue) {
		instance.setId(aValue);
		return (GeneratorT)this;
	}

	/**
	 * The array is passed on as is, so the caller and the built ShowShare share it.
	 */
	public GeneratorT withSites(String[] aValue) {
		instance.setSites(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withSms(boolean aValue) {
		instance.setSms(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withTimeline(boolean aValue) {
		instance.setTimeline(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withMobileNetworkUploadForce(boolean aValue) {
		instance.setMobileNetworkUploadForce(aValue);
		return (GeneratorT)this;
	}

}
