/*
 * Event class with no fields; receivers act on its type alone.
 */
package co.ixtara.reader.events;

public class PauseAudioEvent {
}
