/*
 * Shows the ledger list for the connected company, either fetched from a remote endpoint or read
 * from the local database, depending on the Mode extra. An online fetch parses the XML response
 * into ledgers, saves a copy in the background in place of the stored group, and binds a fresh
 * adapter. Two lists are kept: ledgers holds the full set, while currentLedgers is what the
 * adapter displays. The search box rebuilds currentLedgers from ledgers on each keystroke.
 * searchView exists only after onCreateOptionsMenu has run, and back handling depends on it.
 */
package solutions.tally.gettallydata.Changes.Activity

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.net.URLEncoder

import solutions.tally.gettallydata.AppUtils
import solutions.tally.gettallydata.IdGenerator
import solutions.tally.gettallydata.R
import solutions.tally.gettallydata.TallyDashboard
import solutions.tally.gettallydata.TallyXmlParser
import solutions.tally.gettallydata.Changes.Database.DataBase
import solutions.tally.gettallydata.ledger.adapter.LedgerAdapter
import solutions.tally.gettallydata.ledger.model.LedgerItem

class LedgerActivity : AppCompatActivity() {
    private var mode: String? = null
    private var token: Int = 0
    private var accountInternalId: String? = null
    private var trbUrl: String? = null
    private var connectedCompanyName: String? = null
    lateinit var searchView: SearchView
    var ledgers: ArrayList<LedgerItem> = ArrayList()
    var currentLedgers: ArrayList<LedgerItem> = ArrayList()
    /**
     * This adapter wraps the initial empty list; both load paths later swap in a new list and a
     * new adapter.
     */
    var adapter = LedgerAdapter(currentLedgers, this, "Party")
    private var sessionId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ledger)

        // finish() does not stop this method, so the code below still runs after the login screen
        // is started.
        if(!AppUtils.isLoggedIn(this)){
            finish()
            startActivity(Intent(this, LoginActivity::class.java))
        }
        // Every failure below is caught and printed, including the deliberate one for missing
        // extras, and the screen stays open with no list.
        try {
            val bundle = intent.extras
            if (bundle != null) {
                mode = bundle.getString("Mode")
                val connTxt = findViewById<TextView>(R.id.ConnectedCompanytb)
                connTxt.text = "Connected Company : ${TallyDashboard.getCompanyName()}"
                AppUtils.showProgress("Northwind Data", "Fetching ledgers", false,this)
                // Any Mode other than exactly "Online", including a missing one, falls through to
                // the offline path, since a null mode compares unequal.
                if (mode.equals("Online")) {
                    connectedCompanyName = bundle.getString("ConnectedCompanyName")
                    accountInternalId = bundle.getString("AccountInternalId")
                    trbUrl = bundle.getString("TrbUrl")
                    sessionId = bundle.getString("SessionId")
                    fetchLedger()
                } else {
                    loadLocalLedgers()
                }
            } else {
                // Jumps to the catch block when there are no extras, so no progress dialog is
                // shown and nothing loads.
                throw NullPointerException()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun fetchLedger() {
        // A new id is drawn for every fetch and sent as the token parameter.
        token = IdGenerator.nextId()
        // All values go in the query string, each URL-encoded as UTF-8, and the POST carries no
        // body.
        val stringRequest = StringRequest(
            Request.Method.POST,
            "https://northwinddata.example/tally/ledgers.php?session=" + URLEncoder.encode(sessionId,"UTF-8") + "&token=" + URLEncoder.encode(
                token.toString(),"UTF-8"
            ) + "&company=" + URLEncoder.encode(connectedCompanyName,"UTF-8") + "&accountinternalid=" + URLEncoder.encode(
                accountInternalId,"UTF-8"
            ) + "&url=" + URLEncoder.encode(trbUrl,"UTF-8"),
            Response.Listener<String> { response->
                ledgers = TallyXmlParser.parseLedgers(response, "LEDGER") ?: ArrayList()
                // A new list is needed here because the adapter built below must point at the list
                // that search later edits in place.
                currentLedgers = ArrayList()
                // This is a separate copy: search filtering clears and refills currentLedgers,
                // while ledgers keeps the full set.
                currentLedgers.addAll(ledgers)
                // Save ledgers to database asynchronously
                GlobalScope.launch {
                    // Runs off the main thread and receives the same ledgers reference the search
                    // reads.
                    saveLedgers(ledgers)
                }
                // Replaced because the old adapter still refers to the previous currentLedgers
                // list.
                adapter = LedgerAdapter(currentLedgers, this, "Party")
                findViewById<RecyclerView>(R.id.recyclerLedger).setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
                AppUtils.dismissProgress()
                findViewById<RecyclerView>(R.id.recyclerLedger).setAdapter(adapter)
            },ErrorListener
        )
        // A new request queue is created for each fetch.
        Volley.newRequestQueue(this).add(stringRequest)
    }

    private fun loadLocalLedgers() {
        // Load from local database when in offline mode
        ledgers = DataBase.Companion!!.getDatabase(this).dataItemDao().findAllByType(1) as ArrayList<LedgerItem>
        currentLedgers = ArrayList()
        currentLedgers.addAll(ledgers)
        adapter = LedgerAdapter(currentLedgers, this, "Party")
        findViewById<RecyclerView>(R.id.recyclerLedger).setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        AppUtils.dismissProgress()
        findViewById<RecyclerView>(R.id.recyclerLedger).setAdapter(adapter)
    }

    private suspend fun saveLedgers(list: List<LedgerItem>) {
        // An empty result leaves the stored ledgers untouched rather than wiping them.
        if (list.isEmpty()) return
        // Deletes the same group that loadLocalLedgers reads with findAllByType(1), so the stored set
        // holds only the latest fetch.
        DataBase.Companion!!.getDatabase(this).dataItemDao().deleteByType(1)
        // Inserting after the delete keeps a single copy of each fetch.
        DataBase.Companion!!.getDatabase(this).dataItemDao().insertAll(list)
    }

    override fun onBackPressed() {
        // An open search box is collapsed first; only a second press leaves the screen.
        if (!searchView.isIconified) {
            searchView.isIconified = true
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = getMenuInflater()
        inflater.inflate(R.menu.menu_search, menu)
        // getting the search manager
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // finding the search menu item and its action view
        searchView = menu.findItem(R.id.search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()))

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false lets the SearchView handle submit its own way; filtering already
                // happens as the text changes.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the query restores the full set.
                if (newText == "") {
                    currentLedgers.clear()
                    currentLedgers.addAll(ledgers)
                } else {
                    currentLedgers.clear()
                    for (ledgerItem in ledgers) {
                        val str = ledgerItem.name!!.toLowerCase()
                        val newString = newText.toLowerCase()
                        // The match is a case-insensitive substring: typing "CASH" lowercases to
                        // "cash" and keeps "Petty Cash", whose lowercase form "petty cash"
                        // contains it.
                        if (str.contains(newString)) {
                            currentLedgers.add(ledgerItem)
                        }
                    }
                }
                // Refresh the list after currentLedgers was changed in place.
                adapter.notifyDataSetChanged()
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                // The toolbar home button goes through onBackPressed, so it also collapses an open
                // search first.
                onBackPressed()
            }
        }
        // Every item is reported as handled, including ids this method does not check.
        return true

    }
}
