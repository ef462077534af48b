package com.brivanix.zapyasyncai.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric and runs the calls file named by the system
 * property "calls" through it (see README.md and AppDriver).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "");
        AppDriver driver = AppDriver.launch(System.out);
        if (!calls.isEmpty()) driver.runFile(calls);
    }
}
