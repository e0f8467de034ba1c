/*
 * Runs each test as RobolectricTestRunner does, except that the instrumenting class loader is told
 * not to load co.ixtara.reader.Drm2 itself. That class therefore comes from the parent loader in
 * every sandbox.
 */
package co.ixtara.reader.example;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * A JNI library binds to one class loader, and each Robolectric sandbox has its own: Drm2, which
 * loads ixtara_drm, is loaded once from the system class loader so that every sandbox shares it.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The builder starts from the default configuration, so this one exclusion is the only
        // difference.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("co.ixtara.reader.Drm2")
                .build();
    }
}
