package com.solritro.sdk;

/**
 * Receives notifications about a test run. Every method returns nothing, so a listener cannot
 * change the run.
 */
public interface TestListener {

    // Method - Notifies of the test start
    void testStart(int testId, int progressPercent);

    // Method - Notifies of a test connect attempt
    void testConnect();

    // Method - Notifies of test progress
    void testProgress(int completed);

    // Method - Notifies of a test result
    void testResult(int testId, int result, int progressPercent);

    // Method - Notifies that the test should be brought to the front
    void testToFront();

    // Method - Notifies of a test completion
    void testDone();
}
