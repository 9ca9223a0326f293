package solutions.tally.gettallydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static solutions.tally.gettallydata.Screens.waitForToast;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.ReportServerStandIn;

/** What HttpReportTask and GetTallyData show when the report server can't serve. */
@RunWith(RobolectricTestRunner.class)
public class ReportErrorsTest {
    private Path data;
    private ReportServerStandIn server;

    @Before
    public void setUp() throws Exception {
        Screens.signedIn();
        data = Files.createTempDirectory("reportdata");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void noConnectedCompanyKeepsTheDashboardClosed() throws Exception {
        server = Screens.startReportServer(data);
        GetTallyData home = ReportJobsTest.signIn();
        home.findViewById(R.id.Companybutton).performClick();
        waitForToast("No connected company available. Please connect a company.");
        assertFalse(home.findViewById(R.id.DBbutton).isEnabled());
    }

    @Test
    public void noServerReachable() {
        GetTallyData home = ReportJobsTest.signIn();
        home.findViewById(R.id.Companybutton).performClick();
        waitForToast("Not able to connect to the target server");
    }

    @Test
    public void answerWithoutEnvelope() throws Exception {
        Files.createDirectories(data.resolve("Closed Books"));
        Files.writeString(data.resolve("Closed Books/balanceSheet.xml"), "<HTML>Down for maintenance</HTML>");
        server = Screens.startReportServer(data);
        TallyDashboard board = ReportJobsTest.dashboard(ReportJobsTest.connect("Closed Books"));
        board.findViewById(R.id.BSbutton).performClick();
        waitForToast("This service is unavailable right now, Please try later.");
    }
}
