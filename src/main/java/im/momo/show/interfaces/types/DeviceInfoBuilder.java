/*
 * Fluent entry point that creates an empty DeviceInfo, fills it through the inherited
 * with-methods, and returns it from build().
 */
package im.momo.show.interfaces.types;

public class DeviceInfoBuilder extends DeviceInfoBuilderBase<DeviceInfoBuilder> {

	public static DeviceInfoBuilder deviceInfo() {
		return new DeviceInfoBuilder();
	}

	public DeviceInfoBuilder() {
		super(new DeviceInfo());
	}

	/**
	 * Returns the same instance on each call, so later with-calls still change an object that was
	 * already built.
	 */
	public DeviceInfo build() {
		return getInstance();
	}

}
