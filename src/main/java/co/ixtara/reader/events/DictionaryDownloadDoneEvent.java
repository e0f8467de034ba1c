/*
 * Event reporting whether a dictionary download ended with success true or false.
 */
package co.ixtara.reader.events;

public class DictionaryDownloadDoneEvent {
    public final boolean success;

    public DictionaryDownloadDoneEvent(boolean success) {
        this.success = success;
    }
}
