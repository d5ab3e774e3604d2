/*
 * Marker interface with no members, shared by show data types and groups.
 */
package com.dorviria.show.types;

public interface BaseType {
	
}
