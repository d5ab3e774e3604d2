/*
 * Empty data type that only tags itself as a BaseType.
 */
package com.dorviria.show.types;

public class FileInfo implements BaseType{
	
}
