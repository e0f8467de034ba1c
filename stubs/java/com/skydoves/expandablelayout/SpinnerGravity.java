// Stand-in for the ExpandableLayout library's SpinnerGravity (com.skydoves.expandablelayout),
// which cannot be had from Maven Central. Only what the mixer dialog uses.
package com.skydoves.expandablelayout;

/**
 * Where an {@link ExpandableLayout} draws its spinner.
 */
public enum SpinnerGravity {
    /**
     * The library also has END.
     */
    START
}
