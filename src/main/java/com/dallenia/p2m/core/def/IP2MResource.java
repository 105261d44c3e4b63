/*
 * Couples a resource's descriptor with the callbacks that handle its requests.
 */
package com.dallenia.p2m.core.def;

import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;

public interface IP2MResource {

    IP2MResourceDesc getDesc();

    IP2MResourceOperations getOperations();
}
