/*
 * Contract for a component that handles back presses, returning a boolean.
 */
package co.ixtara.reader.util;

public interface NeedsToHandleBack {
    boolean backPressed();
}
