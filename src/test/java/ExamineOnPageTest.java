import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import org.junit.Test;

public class ExamineOnPageTest {
    @Test
    public void examineTakesTheBrowserAmongThePageAppletsAndLetsItGo() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            List<Applet> applets = AppletPage.open("stubs/examine.html");
            // on taking a browser, examine prints its hidden property's value: null
            for (int i = 0; i < 300 && !printed.toString().contains("null"); i++) Thread.sleep(30);
            assertTrue(printed.toString(), printed.toString().lines().anyMatch("null"::equals));
            AppletPage.close(applets); // examine's destroy() throws while it holds no browser
        } finally {
            System.setOut(out);
        }
    }
}
