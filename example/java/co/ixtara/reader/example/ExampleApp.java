/*
 * Starts the reader SDK once per process by passing the application to ReaderManager.initialize,
 * after the platform's own onCreate has run.
 */
package co.ixtara.reader.example;

import android.app.Application;

import co.ixtara.reader.api.ReaderManager;

/** The host's application: starts the SDK once, as a host app does. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ReaderManager.initialize(this);
    }
}
