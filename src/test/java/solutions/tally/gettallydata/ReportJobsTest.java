/*
 * Walks each report end to end against one ReportServerStandIn serving Screens.SAMPLE_DATA,
 * started once for the class. signIn, connect and dashboard chain the screens in the order the app
 * needs: GetTallyData starts TallyLoginActivity for a result, then CompanyList for a result, and
 * only once a company is connected does its dashboard button open TallyDashboard. Each report test
 * reads the online screen's rows. It then uses offline to wait until that report's rows are stored
 * in the app database under a type number, and reopens the dashboard through the offline button,
 * expecting the same rows again.
 */
package solutions.tally.gettallydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static solutions.tally.gettallydata.Screens.next;
import static solutions.tally.gettallydata.Screens.rows;
import static solutions.tally.gettallydata.Screens.text;
import static solutions.tally.gettallydata.Screens.waitUntil;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallysolutions.tallyauthenticationlibrary.TallyLoginActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import solutions.tally.gettallydata.Changes.Activity.LedgerActivity;
import solutions.tally.gettallydata.Changes.Activity.OfflineOnlineActivity;
import solutions.tally.gettallydata.Changes.Activity.StockItemActivity;
import solutions.tally.gettallydata.Changes.Database.DataBase;
import solutions.tally.gettallydata.ledger.model.LedgerItem;
import standin.ReportServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
    private static ReportServerStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.startReportServer(Screens.SAMPLE_DATA);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Every test begins signed in, with the app's database instance cleared.
        Screens.signedIn();
    }

    /**
     * The login screen gets no input. forResult still requires it to finish on its own and passes
     * its result back, which enables the company and logout buttons.
     */
    static GetTallyData signIn() {
        GetTallyData home = Screens.open(GetTallyData.class, new Intent());
        home.findViewById(R.id.LoginButton).performClick();
        Screens.forResult(home, TallyLoginActivity.class, login -> { });
        return home;
    }

    /**
     * Fails if the company is not listed. The click on its row starts a connection that ends
     * later, so the method waits until the dashboard button becomes enabled.
     */
    static GetTallyData connect(String company) {
        GetTallyData home = signIn();
        home.findViewById(R.id.Companybutton).performClick();
        Screens.forResult(home, CompanyList.class, picker -> {
            ListView list = picker.findViewById(R.id.list);
            int position = rows(list).indexOf(company);
            assertTrue(position >= 0);
            // The row's position also serves as its id.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        });
        waitUntil(() -> home.findViewById(R.id.DBbutton).isEnabled());
        return home;
    }

    static TallyDashboard dashboard(GetTallyData home) {
        home.findViewById(R.id.DBbutton).performClick();
        return next(home, TallyDashboard.class);
    }

    /**
     * All rows stored in the app database under one type number.
     */
    private static List<LedgerItem> stored(int type) {
        return DataBase.Companion.getDatabase(RuntimeEnvironment.getApplication()).dataItemDao().findAllByType(type);
    }

    /** Waits until a report's rows are stored, then opens the dashboard offline, as the offline button does. */
    private static TallyDashboard offline(GetTallyData home, int type, int count) {
        // Rows are saved in the background, so opening the offline dashboard before the expected
        // count is stored could show fewer rows.
        waitUntil(() -> stored(type).size() == count);
        // The offline button opens the dashboard for the company saved by an earlier dashboard
        // visit.
        home.findViewById(R.id.offline_tally).performClick();
        return next(home, TallyDashboard.class);
    }

    @Test
    public void signsInConnectsToAPickedCompanyAndSignsOut() {
        GetTallyData home = signIn();
        // After sign-in, only company selection and logout are available.
        assertTrue(home.findViewById(R.id.Companybutton).isEnabled());
        assertTrue(home.findViewById(R.id.Logoutbutton).isEnabled());
        assertFalse(home.findViewById(R.id.LoginButton).isEnabled());
        assertFalse(home.findViewById(R.id.DBbutton).isEnabled());

        home.findViewById(R.id.Companybutton).performClick();
        Screens.forResult(home, CompanyList.class, picker -> {
            ListView list = picker.findViewById(R.id.list);
            // The picker lists the companies in this order, so position 1 is Blue River Foods.
            assertEquals(Arrays.asList("Acme Traders", "Blue River Foods"), rows(list));
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        });
        GetTallyData connected = home;
        waitUntil(() -> connected.findViewById(R.id.DBbutton).isEnabled());
        assertEquals("Connected to Blue River Foods", text(home, R.id.CurrentComp));
        assertEquals(View.VISIBLE, home.findViewById(R.id.CurrentComp).getVisibility());

        home.findViewById(R.id.Logoutbutton).performClick();
        // Logout ends later, so the test waits for the login button to come back, then expects
        // every other button disabled and the company label hidden.
        waitUntil(() -> connected.findViewById(R.id.LoginButton).isEnabled());
        assertEquals("Successfully logged out", ShadowToast.getTextOfLatestToast());
        assertFalse(home.findViewById(R.id.Companybutton).isEnabled());
        assertFalse(home.findViewById(R.id.DBbutton).isEnabled());
        assertFalse(home.findViewById(R.id.Logoutbutton).isEnabled());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.CurrentComp).getVisibility());
    }

    @Test
    public void offlineButtonsOpenTheSavedCompanyOnly() {
        // Both offline buttons refuse and start no screen while no company name is saved. Once
        // "CompanyName" is in the preferences, the button on OfflineOnlineActivity opens the
        // dashboard for that company.
        String refused = "Offline mode not available, No past records found";
        OfflineOnlineActivity choice = Screens.open(OfflineOnlineActivity.class, new Intent());
        choice.findViewById(R.id.offline).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        GetTallyData home = Screens.open(GetTallyData.class, new Intent());
        home.findViewById(R.id.offline_tally).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(choice).edit().putString("CompanyName", "Acme Traders").apply();
        choice.findViewById(R.id.offline).performClick();
        TallyDashboard board = next(choice, TallyDashboard.class);
        assertEquals("Company: Acme Traders", text(board, R.id.ConnectedCompany));
    }

    @Test
    public void dashboardSavesTheCompanyForOfflineUse() {
        TallyDashboard board = dashboard(connect("Acme Traders"));
        assertEquals("Company: Acme Traders", text(board, R.id.ConnectedCompany));
        // This saved name is what the offline buttons depend on.
        assertEquals("Acme Traders", PreferenceManager.getDefaultSharedPreferences(board).getString("CompanyName", null));
    }

    @Test
    public void balanceSheetShowsAndKeepsTheRows() {
        GetTallyData home = connect("Acme Traders");
        TallyDashboard board = dashboard(home);
        board.findViewById(R.id.BSbutton).performClick();
        // Each row is its views' texts joined by " | ": the account name, then the amount with its
        // Cr. or Dr. side.
        List<String> expected = Arrays.asList("Partners Capital | 250000.0 Cr.", "Sundry Creditors | 84350.75 Cr.",
                "Plant and Machinery | 186400.0 Dr.", "Stock-in-Hand | 147950.75 Dr.");
        BSReport online = next(board, BSReport.class);
        assertEquals("Company: Acme Traders", text(online, R.id.ConnectedCompany));
        assertEquals(expected, rows((ListView) online.findViewById(R.id.BSList)));

        // The four balance-sheet rows are stored under type 3.
        board = offline(home, 3, 4);
        board.findViewById(R.id.BSbutton).performClick();
        assertEquals(expected, rows((ListView) next(board, BSReport.class).findViewById(R.id.BSList)));
    }

    @Test
    public void profitAndLossShowsRowsWithAClosingBalanceAndTheirSum() {
        GetTallyData home = connect("Blue River Foods");
        TallyDashboard board = dashboard(home);
        board.findViewById(R.id.PLbutton).performClick();
        // The first row is the list header: the company, then the gross and nett results with
        // their side. The rows after it are the accounts.
        List<String> expected = Arrays.asList(
                "Company: Blue River Foods | Gross Loss | 7340.5 Dr. | Nett Loss | 25990.75 Dr.",
                "Sales - Frozen Foods | 268400.0 Cr.", "Purchase - Raw Produce | 251340.5 Dr.",
                "Cold Storage Charges | 24400.0 Dr.", "Salaries | 18650.25 Dr.");
        assertEquals(expected, Screens.rowsWithHeader((ListView) next(board, PLActivity.class).findViewById(R.id.PLList)));

        // Besides the four rows under type 6, the test waits for the single type 4 entry, so both
        // saves have finished before the offline dashboard opens.
        waitUntil(() -> stored(4).size() == 1);
        board = offline(home, 6, 4);
        board.findViewById(R.id.PLbutton).performClick();
        assertEquals(expected, Screens.rowsWithHeader((ListView) next(board, PLActivity.class).findViewById(R.id.PLList)));
    }

    @Test
    public void trialBalanceShowsOpeningAndClosingPerRow() {
        GetTallyData home = connect("Blue River Foods");
        TallyDashboard board = dashboard(home);
        board.findViewById(R.id.TBbutton).performClick();
        // Each row is name, opening, then closing. A zero shows as "0.00" while other amounts show
        // as plain numbers, as in GST Payable's "0.00 | 4120.4 Cr.".
        List<String> expected = Arrays.asList("Petty Cash | 2400.0 Dr. | 3150.6 Dr.",
                "Axis Bank Cash Credit | 40000.0 Cr. | 52875.0 Cr.", "Sundry Debtors - Retail | 28750.0 Dr. | 32500.0 Dr.",
                "Share Capital | 180000.0 Cr. | 180000.0 Cr.", "GST Payable | 0.00 | 4120.4 Cr.");
        TBReport online = next(board, TBReport.class);
        assertEquals("Company: Blue River Foods", text(online, R.id.ConnectedCompanytb));
        assertEquals(expected, rows((ListView) online.findViewById(R.id.TBList)));

        // Five rows under type 5, one per account.
        board = offline(home, 5, 5);
        board.findViewById(R.id.TBbutton).performClick();
        assertEquals(expected, rows((ListView) next(board, TBReport.class).findViewById(R.id.TBList)));
    }

    @Test
    public void ledgersShowSearchAndKeepTheRows() {
        GetTallyData home = connect("Acme Traders");
        TallyDashboard board = dashboard(home);
        board.findViewById(R.id.Ledger).performClick();
        LedgerActivity online = next(board, LedgerActivity.class);
        // The ledger screen labels the company differently from the report screens.
        assertEquals("Connected Company : Acme Traders", text(online, R.id.ConnectedCompanytb));
        RecyclerView list = online.findViewById(R.id.recyclerLedger);
        // The adapter is set only after the ledger fetch completes, so the rows are read once it
        // exists.
        waitUntil(() -> list.getAdapter() != null);
        List<String> expected = Arrays.asList(
                "Party : Cash | Opening Balance : -12500.00 | Closing Balance : -18340.25",
                "Party : HDFC Bank Current A/c | Opening Balance : -45000.00 | Closing Balance : 8200.00",
                "Party : Sharma Hardware Supplies | Opening Balance : 22000.00 | Closing Balance : 31450.75",
                "Party : Office Rent | Opening Balance : 0.00 | Closing Balance : -21480.50");
        assertEquals(expected, rows(list));

        // The search ignores case and matches inside names: "RENT" finds Office Rent and also HDFC
        // Bank Current A/c, through "Current". An empty query brings back all four rows.
        online.getSearchView().setQuery("RENT", false);
        assertEquals(Arrays.asList(expected.get(1), expected.get(3)), rows(list));
        online.getSearchView().setQuery("", false);
        assertEquals(expected, rows(list));

        // Four ledger rows under type 1.
        board = offline(home, 1, 4);
        board.findViewById(R.id.Ledger).performClick();
        assertEquals(expected, rows((RecyclerView) next(board, LedgerActivity.class).findViewById(R.id.recyclerLedger)));
    }

    @Test
    public void stockItemsShowSearchAndKeepTheRows() {
        GetTallyData home = connect("Blue River Foods");
        TallyDashboard board = dashboard(home);
        board.findViewById(R.id.stockItem).performClick();
        StockItemActivity online = next(board, StockItemActivity.class);
        RecyclerView list = online.findViewById(R.id.recyclerStockItem);
        waitUntil(() -> list.getAdapter() != null);
        List<String> expected = Arrays.asList(
                "Item : Frozen Peas 1kg | Opening Balance : 18250.00 | Closing Balance : 14900.00",
                "Item : Mango Pulp 850g | Opening Balance : 9600.00 | Closing Balance : -1280.00",
                "Item : Sweet Corn 500g | Opening Balance : 7420.50 | Closing Balance : 8105.25");
        assertEquals(expected, rows(list));

        SearchView search = online.getSearchView();
        // Mixed case still matches only Mango Pulp 850g.
        search.setQuery("mAnGo", false);
        assertEquals(Arrays.asList(expected.get(1)), rows(list));
        search.setQuery("", false);
        assertEquals(expected, rows(list));

        // Three stock rows under type 2.
        board = offline(home, 2, 3);
        board.findViewById(R.id.stockItem).performClick();
        assertEquals(expected, rows((RecyclerView) next(board, StockItemActivity.class).findViewById(R.id.recyclerStockItem)));
    }
}
