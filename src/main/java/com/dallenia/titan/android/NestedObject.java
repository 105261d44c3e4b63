/*
 * Pairs a name with whether the item is an object or an array.
 */
package com.dallenia.titan.android;

class NestedObject {
	public String m_name;
	public objType m_type;
	
	public enum objType {
		objObject,
		objArray
	}
}
