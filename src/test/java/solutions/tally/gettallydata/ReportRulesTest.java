/*
 * Checks rules behind the report screens directly: how TallyXmlParser sums and rounds
 * trial-balance amounts, what it returns for answers missing their elements, and how PLActivity
 * labels zero results.
 */
package solutions.tally.gettallydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules under the report screens that the job tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

    @Test
    public void trialBalanceAddsDebitAndCreditColumnsRoundedToPaise() {
        // Worked example: the name is trimmed. The opening is -100.126 plus 40, giving -60.126,
        // kept as -60.13. The empty closing debit counts as zero, so the closing is the 2.005
        // credit, kept as 2.0.
        List<TrialBalanceItem> items = TallyXmlParser.parseDisplayAmounts("<ENVELOPE>"
                + "<DSPACCOUNTS><DSPDISPNAME> Suspense </DSPDISPNAME></DSPACCOUNTS>"
                + "<DSPACCINFO><DSPOPDRAMTA>-100.126</DSPOPDRAMTA><DSPOPCRAMTA>40</DSPOPCRAMTA>"
                + "<DSPCLDRAMTA></DSPCLDRAMTA><DSPCLCRAMTA>2.005</DSPCLCRAMTA></DSPACCINFO></ENVELOPE>");
        assertEquals(1, items.size());
        assertEquals("Suspense", items.get(0).getName());
        assertEquals(-60.13, items.get(0).getOpeningBalance(), 0);
        assertEquals(2.0, items.get(0).getClosingBalance(), 0);
    }

    @Test
    public void companyAnswersWithoutTheirElements() {
        // Each parser returns an empty or zero value instead of failing when its element is
        // absent.
        assertEquals("", TallyXmlParser.getServerCompanyName("<ENVELOPE></ENVELOPE>"));
        assertEquals(0, TallyXmlParser.getStatus("<ENVELOPE></ENVELOPE>"));
        assertEquals(0, TallyXmlParser.parseCompanyConnections("<ENVELOPE></ENVELOPE>").size());
    }

    @Test
    public void profitAndLossShowsZeroResultsAsProfit() {
        // GrossProfit goes in as a string and NettProfit as a double. An empty DataList leaves
        // only the header row, and zero results are labelled as profit.
        Intent intent = new Intent().putExtra("Mode", "Online").putExtra("GrossProfit", "0.00")
                .putExtra("NettProfit", 0.0).putExtra("DataList", new ArrayList<TrialBalanceItem>());
        ListView list = Screens.open(PLActivity.class, intent).findViewById(R.id.PLList);
        List<String> rows = Screens.rowsWithHeader(list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith(" | Gross Profit | 0.00 | Nett Profit | 0.00"));
    }
}
