/*
 * The start, run as `mvn -q test -Dtest=Start`: starts the app in its host here, Robolectric, from
 * the manifest's launcher intent and prints what the page gets back from AppUpdater.info.
 */
package net.welsalia.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Page page = new Page();
        System.out.println("started " + page.activity.getComponentName().getClassName());
        System.out.println("AppUpdater.info -> " + page.call("info", "{}"));
    }
}
