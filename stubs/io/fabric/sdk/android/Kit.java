// Stand-in for Fabric's Kit (the Fabric/Crashlytics SDK can't be had in this build).
package io.fabric.sdk.android;

public abstract class Kit {
}
