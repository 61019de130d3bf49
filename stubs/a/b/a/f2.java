// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Spatial mode of an xArray or xSpan. */
public enum f2 {
    Inventory, Location, Direction
}
