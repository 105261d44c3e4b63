/*
 * Stand-in for the hotspot SDK app layer's feature set (com.boingo.bal), which can't be had.
 */
package com.boingo.bal.base.external;

public class BALFeatures {
    final int features;

    public BALFeatures(int features) {
        this.features = features;
    }
}
