package com.selnebex.SMSAddict;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the Apache HTTP client the app bundles (httpclient 4.5, before android-all on
 * the class path): android-all keeps a few old org.apache.http classes (its SSLSocketFactory is not
 * a SchemeSocketFactory), which break DefaultHttpClient on https when the sandbox takes them.
 * Every test runs on it: a sandbox built without the exclusion may be reused for a later class.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
