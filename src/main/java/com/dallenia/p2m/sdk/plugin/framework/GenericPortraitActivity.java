/*
 * Inherits all plugin forwarding from GenericActivity unchanged, as a separate activity class.
 */
package com.dallenia.p2m.sdk.plugin.framework;

public class GenericPortraitActivity extends GenericActivity {
}
