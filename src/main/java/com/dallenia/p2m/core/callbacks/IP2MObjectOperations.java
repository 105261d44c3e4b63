package com.dallenia.p2m.core.callbacks;

import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

import java.util.Set;

/**
 * Callback functions for object instances
 */
public interface IP2MObjectOperations {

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
     * Callback function that notifies the plugin about creation of the instance in its object.
     * Either by CoAP through the TLV, or plugin API by the plugin itself.
     * 
     * Note that there is an important difference how instance is create from managing plugin and
     * the object itself.
     * 
     * Instance has to be created by {@link CoreModel#createObjectInst(int)} method prior to
     * inserting its content through writes. The same entry point will be used also inside of this
     * callback in order to merge the content if it exist.
     * 
     * It means that the creation can either insert new data (through write), or it can be all
     * implemented through just maintaining the information that there is such an instance.
     * 
     * In both cases the id has to be first claimed by client within this callback.
     * 
     * It can return error that prohibits instance to be created.
     *
     * @param instUri Full path describing the new instance.
     * @param instData All the resources of that particular instance. During create operations
     *            usually at least ACL of instance is included. Big instance can require to be
     *            created in multiple callbacks.
     * @return Error of the operation. The instance will not be created.
     */
    public CreateResult onCreateInst(P2MUri instUri, P2MObjInstanceValue instData);

    /**
     * Instruction from the plugin to client that the instance should be deleted. The deletion
     * itself is processed outside of this callback. This callback is only "pre-delete" callback for
     * any eventual purpose the plugin needs to do before deleting the instance.
     * 
     * The purpose of this callback is to check database constraints, are object instances are in
     * right relationship after the delete operation. The callback is good place to delete related
     * data as well.
     * 
     * @param instUri URI of the instance to delete.
     * @return Error of the operation. Return anything which is not P2MError.SUCCESS to prohibit
     *         delete operation.
     */
    public P2MError onDeleteInst(P2MUri instUri);

    /**
     * Callback for getting all instance Ids belonging to Object. In case there is no such Object,
     * return null. It will be used when registering the server, and during and any discover,
     * read or write operation.<br/>
     * For example if it maintains RDBM objects:
     * 
     * <pre>
     * @Override
     * public Set<Long> getInstances() {
     *     Cursor c = db.rawQuery(&quot;SELECT id FROM tbl&quot;, null);
     *     Set<Long> instances = new HashSet<Long>(c.getCount());
     *     while (c.moveToNext()) {
     *         instances.add(c.getLong(0));
     *     }
     *     return instances;
     * }
     * </pre>
     * 
     * @return All instances of given object.
     */
	public Set<Long> getInstances();
}
