// Stand-in for dynmap's EnterExitMarker: a shape with greeting and farewell texts.
package org.dynmap.markers;

public interface EnterExitMarker {
    /** A title and subtitle shown on entering or leaving. */
    class EnterExitText {
        public String title;
        public String subtitle;
    }

    EnterExitText getGreetingText();

    EnterExitText getFarewellText();

    void setGreetingText(String title, String subtitle);

    void setFarewellText(String title, String subtitle);

    boolean testIfPointWithinMarker(String worldid, double x, double y, double z);
}
