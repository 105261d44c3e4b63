package com.dallenia.p2m.core;

import com.dallenia.p2m.core.data.P2MObjInstanceValue;

/**
 * Interface representing function converting a single DB row into table row of its R*Tree Table.
 * 
 * The function is always called once for object DB load.
 * You should use the P2MObjInstanceValue content only inside of this function call, no references
 * should be stored.
 * 
 * It should provide {min, max, min, max} copy of all the resources represented in
 * {@link IP2MDbRTreeTable}
 * 
 * In case P2MObjInstanceValue resource value doesn't exist, you can break from the function
 */
public interface IP2MDbRTreeTableConverter<T> {
		
	/**
	 * Notice: This function is *NOT* called on Sync Thread!
	 * 
	 * @param instId Instance ID from where to extract values.
	 * @param value The data instance itself.
	 * @return null if value doesn't have all the required resources that are supposed to be in
	 * R*tree
	 */
	public T[] convert(long instId, P2MObjInstanceValue value);
}
