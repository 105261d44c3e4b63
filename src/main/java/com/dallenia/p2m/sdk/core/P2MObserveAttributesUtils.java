/*
 * Tests, merges and resolves observe attributes. getMergedAttributes starts from the URI's own
 * stored attributes and fills still-unset fields from wider levels read in the same registry
 * transaction, stopping once every field is set.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.def.P2MUri;

public class P2MObserveAttributesUtils {

	private P2MObserveAttributesUtils() {
	}

	public static boolean isEmpty(P2MObserveAttributes a) {

		//@formatter:off
		return a == null || a.pmin == null && a.pmax == null
							&& a.gt   == null && a.lt   == null
							&& a.step == null;
		//@formatter:on

	}

	public static boolean isComplete(P2MObserveAttributes a) {

		//@formatter:off
		return a != null && a.pmin != null && a.pmax != null
							&& a.gt   != null && a.lt   != null
							&& a.step != null;
		//@formatter:on

	}

	// values set in child take precedence over those in parent
	public static P2MObserveAttributes merge(P2MObserveAttributes parent, P2MObserveAttributes child) {
		// Field by field, a non-null child value wins; if only one side is null the other is
		// returned itself, and two nulls give null.
		P2MObserveAttributes merged = child;
		if (parent != null) {
			//@formatter:off
			if (child == null) {
				merged = parent;
			}
			else {
				merged = new P2MObserveAttributes(
					pick(parent.pmin, child.pmin),
					pick(parent.pmax, child.pmax),
					pick(parent.gt,   child.gt  ),
					pick(parent.lt,   child.lt  ),
					pick(parent.step, child.step));
					
			}
			//@formatter:on
		}
		return merged;
	}

	public static P2MObserveAttributes getMergedAttributes(P2MObserveRegistry.Transaction t, int serverId, P2MUri uri) {
		P2MObserveAttributes ret;
		if (uri == null) {
			ret = P2MObserveAttributes.EMPTY;
		}
		else {
			// For /3/0/5 the levels are /3/0/5, the resource across all instances (instance id
			// -1), /3/0, then /3; an object URI has no wider level.
			ret = t.getObserveAttributes(serverId, uri);
			if (!isComplete(ret)) {
				if (uri.isInstanceSet()) {
					if (uri.isResourceSet()) {
						P2MUri resourceUri = new P2MUri(uri.getObjectId(), -1L, uri.getResourceId());
						ret = merge(t.getObserveAttributes(serverId, resourceUri), ret);
						if (isComplete(ret)) {
							return ret;
						}
					}
					P2MUri instanceUri = new P2MUri(uri.getObjectId(), uri.getInstanceId());
					ret = merge(t.getObserveAttributes(serverId, instanceUri), ret);
					if (isComplete(ret)) {
						return ret;
					}
				}
				if (uri.isInstanceSet() || uri.isResourceSet()) {
					P2MUri objectUri = new P2MUri(uri.getObjectId());
					ret = merge(t.getObserveAttributes(serverId, objectUri), ret);
					if (isComplete(ret)) {
						return ret;
					}
				}

				// Returns EMPTY rather than null when no level stored anything, so callers get a
				// non-null value.
				if (ret == null) {
					ret = P2MObserveAttributes.EMPTY;
				}
			}
		}

		return ret;
	}

	private static <T> T pick(T parent, T child) {
		return child != null ? child : parent;
	}

}
