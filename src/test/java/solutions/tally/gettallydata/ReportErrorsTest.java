/*
 * Checks the toasts and screens the app shows when the report server is missing, never answers, or
 * answers with something it cannot read. Each test starts signed in with a fresh database and a
 * new empty temporary data directory. Tests that need a server start a ReportServerStandIn over
 * that directory, and closedBooks adds a company folder with no report files, so each test can
 * write just the broken file it needs.
 */
package solutions.tally.gettallydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static solutions.tally.gettallydata.Screens.next;
import static solutions.tally.gettallydata.Screens.waitForToast;
import static solutions.tally.gettallydata.Screens.waitUntil;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import java.nio.file.Files;
import java.nio.file.Path;

import solutions.tally.gettallydata.Changes.Activity.LedgerActivity;
import solutions.tally.gettallydata.Changes.Activity.StockItemActivity;
import standin.ReportServerStandIn;

/** What HttpReportTask and GetTallyData show when the report server can't serve. */
@RunWith(RobolectricTestRunner.class)
public class ReportErrorsTest {
    private Path data;
    /**
     * Null when a test starts no server or stops it itself, which is why tearDown checks before
     * stopping.
     */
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
        // The data directory has no company folder yet, so no company can be connected and the
        // dashboard button stays disabled.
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
        TallyDashboard board = closedBooks();
        // This answer has no ENVELOPE element, and the app reports it as the service being
        // unavailable.
        Files.writeString(data.resolve("Closed Books/balanceSheet.xml"), "<HTML>Down for maintenance</HTML>");
        board.findViewById(R.id.BSbutton).performClick();
        waitForToast("This service is unavailable right now, Please try later.");
    }

    private TallyDashboard closedBooks() throws Exception {
        // The folder name is the company name that connect then looks for in the picker.
        Files.createDirectories(data.resolve("Closed Books"));
        server = Screens.startReportServer(data);
        return ReportJobsTest.dashboard(ReportJobsTest.connect("Closed Books"));
    }

    @Test
    public void trialBalanceThatCannotBeReadOrHoldsNoRows() throws Exception {
        TallyDashboard board = closedBooks();
        Path report = data.resolve("Closed Books/trialBalance.xml");
        // A truncated document and an empty ENVELOPE both end in the same toast.
        Files.writeString(report, "<ENVELOPE><DSPACCOUNTS><DSPDISPNAME>Cash");
        board.findViewById(R.id.TBbutton).performClick();
        waitForToast("No balance found. Please check report in Tally");

        // Clearing the toasts stops the next wait from passing on the toast that the first tap
        // already showed.
        ShadowToast.reset();
        Files.writeString(report, "<ENVELOPE></ENVELOPE>");
        board.findViewById(R.id.TBbutton).performClick();
        waitForToast("No balance found. Please check report in Tally");
        assertNull(shadowOf(board).getNextStartedActivity());
    }

    @Test
    public void serverThatNeverAnswersTimesOut() throws Exception {
        TallyDashboard board = closedBooks();
        server.stop();
        server = null;
        // This socket never accepts, so the system queues the connection but no reply ever comes,
        // and the app's request runs into its timeout.
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            board.findViewById(R.id.BSbutton).performClick();
            waitForToast("Request Timed out");
        }
    }

    @Test
    public void searchAfterAFailedOrUnreadableFetch() throws Exception {
        TallyDashboard board = closedBooks();
        board.findViewById(R.id.Ledger).performClick();
        LedgerActivity ledgers = next(board, LedgerActivity.class);
        // The progress dialog closing marks the end of the failed fetch; a search after that must
        // leave the list without an adapter.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        ledgers.getSearchView().setQuery("cash", false);
        assertNull(((RecyclerView) ledgers.findViewById(R.id.recyclerLedger)).getAdapter());

        board.findViewById(R.id.stockItem).performClick();
        StockItemActivity items = next(board, StockItemActivity.class);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        items.getSearchView().setQuery("peas", false);
        assertNull(((RecyclerView) items.findViewById(R.id.recyclerStockItem)).getAdapter());

        // A body that cannot be parsed still yields an adapter, just one with no rows.
        Files.writeString(data.resolve("Closed Books/stockItems.xml"), "<ENVELOPE><BODY><DATA>");
        board.findViewById(R.id.stockItem).performClick();
        RecyclerView list = next(board, StockItemActivity.class).findViewById(R.id.recyclerStockItem);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
