/*
 * Runs the examine applet on a page built by AppletPage and checks what it prints: System.out goes
 * to a buffer around each test, and awaitBrowserTaken counts the lines that read exactly "null".
 */
import static org.junit.Assert.assertEquals;

import java.applet.Applet;
import java.awt.Event;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExamineOnPageTest {
    /**
     * Kept so restorePrinted can put the real stream back after each test.
     */
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capturePrinted() {
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restorePrinted() {
        System.setOut(out);
    }

    /** On taking a browser, examine prints its hidden property's value: null. Waits for that line to stand n times. */
    private void awaitBrowserTaken(long times) throws InterruptedException {
        // Polls up to 300 times, 30 ms apart (about 9 s), and stops as soon as the count reaches
        // times.
        for (int i = 0; i < 300 && printed.toString().lines().filter("null"::equals).count() < times; i++)
            Thread.sleep(30);
        // Fails unless the count is exactly times, so an extra "null" line fails too; the message
        // shows everything printed.
        assertEquals(printed.toString(), times, printed.toString().lines().filter("null"::equals).count());
    }

    @Test
    public void examineTakesTheBrowserAmongThePageAppletsAndLetsItGo() throws Exception {
        List<Applet> applets = AppletPage.open("stubs/examine.html");
        awaitBrowserTaken(1);
        AppletPage.close(applets);
    }

    @Test
    public void examineTakesTheBrowserAgainWhenTheWorldIsReplacedDuringADrag() throws Exception {
        List<Applet> applets = AppletPage.open("stubs/examine.html");
        awaitBrowserTaken(1);
        examine examine = (examine) applets.get(0);
        examine.onEvent(new Event(applets.get(1), Event.MOUSE_DOWN, null));
        // Event type 5 from the second applet follows the mouse press; the next await expects a
        // second "null" line.
        examine.onEvent(5, applets.get(1), null);
        awaitBrowserTaken(2);
        AppletPage.close(applets);
    }
}
