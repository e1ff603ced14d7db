/*
 * Gives every test method its own Robolectric sandbox, so static state of the app cannot carry
 * over from one test to the next.
 */
package com.dmatics.kompis;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, as a new app process: the app's singletons, timers and
 * caches of one test never reach the next.
 */
public class KompisTestRunner extends RobolectricTestRunner {

    public KompisTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Adds an instrumented package whose name is unique to the method, for example
        // "process.<test class>.startWithAnAccountOpensHome", so no two methods share a
        // configuration or, with it, a class loader.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
