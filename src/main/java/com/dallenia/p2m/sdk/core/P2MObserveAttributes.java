/*
 * Holds five optional observe attribute values in final fields, where null means unset; EMPTY has
 * all five null.
 */
package com.dallenia.p2m.sdk.core;

public final class P2MObserveAttributes {
	public static final P2MObserveAttributes EMPTY = new P2MObserveAttributes(null, null, null, null, null);

	public final Integer pmin;
	public final Integer pmax;

	public final Double gt;
	public final Double lt;
	public final Double step;

	public P2MObserveAttributes(Integer pmin, Integer pmax, Double gt, Double lt, Double step) {
		this.pmin = pmin;
		this.pmax = pmax;
		this.gt = gt;
		this.lt = lt;
		this.step = step;
	}
}
