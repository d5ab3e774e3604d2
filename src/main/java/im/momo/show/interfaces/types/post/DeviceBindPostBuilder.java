/*
 * Fluent entry point that creates an empty DeviceBindPost, fills it through the inherited
 * with-methods, and returns that same object from build().
 */
package im.momo.show.interfaces.types.post;

public class DeviceBindPostBuilder extends DeviceBindPostBuilderBase<DeviceBindPostBuilder> {

	public static DeviceBindPostBuilder deviceBindPost() {
		return new DeviceBindPostBuilder();
	}

	public DeviceBindPostBuilder() {
		super(new DeviceBindPost());
	}

	public DeviceBindPost build() {
		return getInstance();
	}

}
