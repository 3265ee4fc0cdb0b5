package com.brilevan.heshe.Base;

/**
 * Robolectric uses this in place of HeSheApplication (the "Test" prefix) in every test. Robolectric
 * terminates the application after each test while the process, and with it FirebaseUtils' static
 * pool, goes on to the next test; a device ends the process instead, so the pool is kept here.
 */
public class TestHeSheApplication extends HeSheApplication {

    @Override
    public void onTerminate() {
    }
}
