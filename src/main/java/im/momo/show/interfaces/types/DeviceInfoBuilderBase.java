/*
 * Holds one DeviceInfo and fills it through its setters. Each with-method returns the builder cast
 * to the self type GeneratorT, so a chain keeps the subclass type and can still reach its build().
 */
package im.momo.show.interfaces.types;

public class DeviceInfoBuilderBase<GeneratorT extends DeviceInfoBuilderBase<GeneratorT>> {

	/**
	 * The object being built; every with-method writes straight into it, and build hands out this
	 * same object rather than a copy.
	 */
	private DeviceInfo instance;

	protected DeviceInfoBuilderBase(DeviceInfo aInstance) {
		instance = aInstance;
	}

	protected DeviceInfo getInstance() {
		return instance;
	}

	/**
	 * The cast is unchecked and holds only when the subclass passes itself as GeneratorT, as
	 * DeviceInfoBuilder does with DeviceInfoBuilderBase<DeviceInfoBuilder>.
	 */
	public GeneratorT withGuid(String aValue) {
		instance.setGuid(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withName(String aValue) {
		instance.setName(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withNickname(String aValue) {
		instance.setNickname(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withZoneCode(String aValue) {
		instance.setZoneCode(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withMobile(String aValue) {
		instance.setMobile(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withAvatar(String aValue) {
		instance.setAvatar(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withOauthToken(String aValue) {
		instance.setOauthToken(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withOauthTokenSecret(String aValue) {
		instance.setOauthTokenSecret(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withUid(long aValue) {
		instance.setUid(aValue);
		return (GeneratorT)this;
	}

	public GeneratorT withUserStatus(int aValue) {
		instance.setUserStatus(aValue);
		return (GeneratorT)this;
	}

}
