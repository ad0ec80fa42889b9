package jp.co.seltazo.html5app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all carries a few old org.apache.http classes (conn.ssl.SSLSocketFactory, params.HttpParams, ...)
 * and Robolectric's sandbox prefers android-all's bytes over the class path. Loading the whole
 * org.apache.http package outside the sandbox gives HttpClient 4.5 its own classes.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
