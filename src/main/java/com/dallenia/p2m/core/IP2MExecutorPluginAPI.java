/*
 * Plugin callback that handles execute requests for the object whose id getObjectID returns.
 */
package com.dallenia.p2m.core;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

public interface IP2MExecutorPluginAPI {

	public int getObjectID();
    public P2MError onExec(P2MUri uri, P2MValue args, String previousURI, String token);
}
