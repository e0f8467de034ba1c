/*
 * Prepares the app for each Robolectric test before the ExampleApp start-up runs. It first clears
 * the SDK's singletons by reflection. It then creates the two audio services and registers their
 * binders so that bindService hands them out. Only after both steps does super.onCreate run, so
 * the services are in place before ReaderManager.initialize is called.
 */
package co.ixtara.reader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.data.PageFragmentDimensions;
import co.ixtara.reader.database.DictionaryDatabase;
import co.ixtara.reader.database.stats.DatabaseManager;
import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;
import co.ixtara.reader.style.FontManager;
import co.ixtara.reader.util.MiniAudioPlayer;
import co.ixtara.reader.util.MiniPlayerManager;
import co.ixtara.reader.util.ReaderSettingsManager;
import co.ixtara.reader.util.StatsMonitor;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric is the host's phone. Each test starts the app as a new process would: the SDK's
 * process-wide singletons start empty, and its services are bindable, each created and its binder
 * handed to whoever binds it.
 */
public class PhoneApp extends ExampleApp {
    /**
     * In each listed class, a static field of the class's own type is treated as its instance;
     * EventBus is cleared the same way.
     */
    private static final Class<?>[] SINGLETONS = {ReaderManager.class, DatabaseManager.class, DictionaryDatabase.class,
            FontManager.class, ReaderSettingsManager.class, StatsMonitor.class, MiniPlayerManager.class,
            MiniAudioPlayer.class, PageFragmentDimensions.class, EventBus.class};

    @Override
    public void onCreate() {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields typed as the class itself are set to null, and other statics
                // such as constants are left alone. A final field of that type cannot be set, and
                // it ends start-up with an IllegalStateException.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        provide(AmbientSoundService.class);
        provide(AudioPlayerService.class);
        super.onCreate();
    }

    private void provide(Class<? extends Service> type) {
        Intent intent = new Intent(this, type);
        // create() runs the service's onCreate, so the binder handed out belongs to a service that
        // has already been created.
        Service service = Robolectric.buildService(type, intent).create().get();
        // Binding with an intent equal to this one delivers this binder under the service's
        // component name.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(this, type), service.onBind(intent));
    }
}
