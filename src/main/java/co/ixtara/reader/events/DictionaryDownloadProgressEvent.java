/*
 * Event carrying the progress of a dictionary download as one int value.
 */
package co.ixtara.reader.events;

public class DictionaryDownloadProgressEvent {
    public final int progress;

    public DictionaryDownloadProgressEvent(int progress) {
        this.progress = progress;
    }
}
