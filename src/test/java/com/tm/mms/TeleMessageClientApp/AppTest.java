/*
 * Base class that every Robolectric test here extends. `app` is the Application that Robolectric
 * built for the current test. `forgetApp` clears the shared static state before the next test gets
 * its own Application.
 */
package com.tm.mms.TeleMessageClientApp;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Test-only base: the app as Robolectric starts it, and its static state forgotten after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final TeleMessageApp app = (TeleMessageApp) RuntimeEnvironment.getApplication();

    @After
    public void forgetApp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.resetWorkManager();
    }
}
