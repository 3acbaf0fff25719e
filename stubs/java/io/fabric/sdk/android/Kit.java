// Stand-in for the Fabric SDK (io.fabric.sdk.android, not served): the base type of the SDKs
// (kits) that Fabric starts; here it only gives them a common type.
package io.fabric.sdk.android;

public abstract class Kit {
}
