/*
 * Event carrying a single true or false result for an ambient download.
 */
package co.ixtara.reader.events;

public class AmbientDownloadCompleteEvent {
    public final boolean result;

    public AmbientDownloadCompleteEvent(boolean result) {
        this.result = result;
    }
}
