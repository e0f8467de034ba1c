/*
 * Event class with no fields; receivers respond to its type alone.
 */
package co.ixtara.reader.events;

public class AudioBookClosedEvent {

}
