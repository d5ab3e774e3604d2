/*
 * Fluent entry point that creates an empty ShowShareResponse, fills it through the inherited
 * with-methods, and returns that same object from build().
 */
package im.momo.show.interfaces.types.post;

public class ShowShareResponseBuilder extends ShowShareResponseBuilderBase<ShowShareResponseBuilder> {

	public static ShowShareResponseBuilder showShareResponse() {
		return new ShowShareResponseBuilder();
	}

	public ShowShareResponseBuilder() {
		super(new ShowShareResponse());
	}

	public ShowShareResponse build() {
		return getInstance();
	}

}
