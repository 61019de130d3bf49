// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

import java.util.ArrayList;
import java.util.List;

/** The tags of one report. */
public class TagReport {
    private final List<Tag> tags = new ArrayList<Tag>();

    public List<Tag> getTags() { return tags; }
}
