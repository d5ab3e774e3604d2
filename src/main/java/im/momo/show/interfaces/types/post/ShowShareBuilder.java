/*
 * Fluent entry point that creates an empty ShowShare, fills it through the inherited with-methods,
 * and returns that same object from build().
 */
package im.momo.show.interfaces.types.post;

public class ShowShareBuilder extends ShowShareBuilderBase<ShowShareBuilder> {

	public static ShowShareBuilder showShare() {
		return new ShowShareBuilder();
	}

	public ShowShareBuilder() {
		super(new ShowShare());
	}

	public ShowShare build() {
		return getInstance();
	}

}
