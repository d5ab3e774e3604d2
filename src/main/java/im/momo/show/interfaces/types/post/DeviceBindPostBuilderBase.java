/*
 * Wraps one DeviceBindPost and passes each with-value to the matching setter. Each with-method
 * returns the builder cast to GeneratorT, so a chain keeps the concrete builder type.
 */
package im.momo.show.interfaces.types.post;

public class DeviceBindPostBuilderBase<GeneratorT extends DeviceBindPostBuilderBase<GeneratorT>> {

	/**
	 * Changed in place by every with-call; the builder keeps no other state.
	 */
	private DeviceBindPost instance;

	protected DeviceBindPostBuilderBase(DeviceBindPost aInstance) {
		instance = aInstance;
	}

	protected DeviceBindPost getInstance() {
		return instance;
	}

	/**
	 * The unchecked cast holds only while the subclass passes itself as GeneratorT.
	 */
	public GeneratorT withClientID(int aValue) {
		instance.setClientID(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withModel(String aValue) {
		instance.setModel(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withOs(String aValue) {
		instance.setOs(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withMac(String aValue) {
		instance.setMac(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withImei(String aValue) {
		instance.setImei(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withImsi(String aValue) {
		instance.setImsi(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withGuid(String aValue) {
		instance.setGuid(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withMobile(String aValue) {
		instance.setMobile(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withSign(String aValue) {
		instance.setSign(aValue);
		return (GeneratorT)this;
	}

}
