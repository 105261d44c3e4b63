package com.dallenia.p2m.core.callbacks;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

/**
 * Callback functions for object instances
 */
public interface IP2MImmutableObjectOperations {

	/**
	 * Read operation for resources inside of the instance.
	 * 
	 * @param instUri Full path describing the instance by objectID and instID.
	 * @return Content of all resources in given instance
	 */
	public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri instUri);

	/**
	 * Write operation for resources inside of the instance.
	 * 
	 * @param instUri Full path describing the instance by objectID and instID.
	 * @param values Content of all resources the caller wants to write into the instance.
	 * @return Error of the operation
	 */
	public P2MError onWriteInst(P2MUri instUri, P2MObjInstanceValue values);
}
