package com.dallenia.p2m.core.callbacks;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

/**
 * Interface for callback functions, that can be used to implement resources.
 */
public interface IP2MResourceOperations {

	/**
	 * Execute the specified resource.
	 * 
	 * @param resourceUri The full path to the resource.
	 * @param arg Argument of the Execute operation.
	 * @return The result of the execution.
	 */
	public P2MError onExec(P2MUri resourceUri, P2MValue arg);

	/**
	 * Read from the specified resource according its ID.
	 * 
	 * @param resourceUri The full path to the resource.
	 * @return The resource content and operation result.
	 */
	public ReadResult<P2MValue> onRead(P2MUri resourceUri);

	/**
	 * Write to the specified resource
	 * 
	 * @param resourceUri The full path to the resource.
	 * @param value The value to write.
	 * @return Write error
	 */
	public P2MError onWrite(P2MUri resourceUri, P2MValue value);
}
