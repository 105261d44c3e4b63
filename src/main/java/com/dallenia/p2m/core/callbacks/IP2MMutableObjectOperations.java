package com.dallenia.p2m.core.callbacks;

import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

/**
 * Callback functions for object instances
 */
public interface IP2MMutableObjectOperations {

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

    /**
     * Instruction from the plugin to client that the instance should be deleted. The deletion
     * itself is processed outside of this callback. This callback is only "pre-delete" callback for
     * any eventual purpose the plugin needs to do before deleting the instance.
     * 
     * I.e. The plugin can decide to the delete the instance and call
     * {@link P2MClientCore#deleteAllObjectInstance(P2MUri)} within the callback, while the data
     * itself is deleted within the method. In case of an instance of InstSec 0 the delete operation
     * results in instance being of ACL class being deleted.
     * 
     * The purpose of this callback is to check database constraints, are object instances are in
     * right relationship after the delete operation. In case of an instance of InstSec 0, the
     * callback always verifies if another InstSec 0 remain in consistent state. The callback is
     * good place to delete related data as well.
     * 
     * @param instUri URI of the instance to delete.
     * @return Error of the operation. Return anything which is not P2MError.SUCCESS to prohibit
     *         delete operation. In case the object can be deleted it's necessary to call
     *         {@link P2MClientCore#deleteObjectInst(int, long)} in order to finish the delete
     *         procedure.
     */
	public P2MError onInstDeleted(P2MUri instUri);

	/**
	 * Callback function that notifies the plugin about the creation of the instance in its object.
	 * 
	 * For consistency maintenance, there is an important difference how instance is create from
	 * managing plugin and the object itself. Instance has to be created by
	 * {@link CoreModel#createObjectInst(int)} method prior to inserting its content through writes.
	 * 
	 * However if server creates instance through TLV creation or singular write of its ACL to new
	 * IstId through CoAP, the instance doesn't exist there, and it must be merged with the created
	 * instance in this callback in one database transaction. So neither of that already existing
	 * instance data should be permanently overridden, neither of the new instance should be
	 * committed independently during such merge operation.
	 * 
	 * Instance ID can be set by {@link #onInstCreated(P2MUri, P2MObjInstanceValue)} function only.
	 * Any other new resource setters should throw UnsupportedOperationException.
	 * 
	 * @param instUri Full path describing the new instance.
	 * @param instData All the resourcesof that particular instance. During create operations
	 *            usually at least ACL of instance is included. Big instance can require to be
	 *            created in multiple callbacks.
	 * @return Error of the operation. The instance will not be created. The object can be created
	 *         directly and cast as IP2MResource.
	 */
	public CreateResult onInstCreated(P2MUri instUri, P2MObjInstanceValue instData);
}
