/*
 * List of BaseType items that is itself a BaseType, so groups can nest inside groups.
 */
package com.dorviria.show.types;

import java.util.ArrayList;
import java.util.Collection;

public class Group<T extends BaseType> extends ArrayList<T> implements BaseType {

	private static final long serialVersionUID = 6628875144902990459L;

	public Group() {
		super();
	}

	public Group(Collection<T> collection) {
		super(collection);
	}

}
