/*
 * Event carrying the progress of an ambient download as one int value.
 */
package co.ixtara.reader.events;

public class AmbientDownloadProgressEvent {
    public final int progress;

    public AmbientDownloadProgressEvent(int progress) {
        this.progress = progress;
    }
}
