package im.momo.show.async;

/**
 * Names the asynchronous call an exception came from.
 */
public enum MomoShowMethod {
	TEMPLATE_SEARCH,
	TEMPLATE_SURPRISE,
	TEMPLATE_ADD,
	TEMPLATE_REMOVE,
	EDITOR_CHOICE_ADD,
	ACCESS_CONTROL_SET
}
