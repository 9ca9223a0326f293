/*
 * Shows the stock items of the connected company in a searchable list. In "Online" mode it posts a
 * request to a remote service, parses the XML reply into LedgerItem objects and stores them in the
 * local database in the background. Otherwise it reads the items saved by an earlier online fetch.
 * Both paths end the same way: stockItems holds the full set, currentItems holds a copy, and the
 * adapter is built over currentItems. The search box later filters currentItems in place from
 * stockItems.
 */
package solutions.tally.gettallydata.Changes.Activity

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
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

class StockItemActivity : AppCompatActivity() {
    /**
     * The full, unfiltered set from the last load. Search always filters from here, so this list
     * itself is never narrowed.
     */
    var stockItems: ArrayList<LedgerItem> = ArrayList()
    /**
     * The list the adapter displays. It is changed in place by search, so it must stay the same
     * object the current adapter was built with.
     */
    var currentItems: ArrayList<LedgerItem> = ArrayList()
    private var mode: String? = null
    private var connectedCompanyName: String? = null
    private var accountInternalId: String? = null
    private var trbUrl: String? = null
    private var sessionId: String? = null
    lateinit var searchView: SearchView
    private var tokenValue = 0
    /**
     * Starts over an empty list, so the screen is blank until a load path replaces it with a new
     * adapter.
     */
    var adapter = LedgerAdapter(currentItems, this, "Item")


    /**
     * A back press first collapses an expanded search box, and only a second press leaves the
     * screen.
     */
    override fun onBackPressed() {
        if (!searchView.isIconified) {
            searchView.isIconified = true
        } else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_item)

        if (!AppUtils.isLoggedIn(this)) {
            finish()
            startActivity(Intent(this, LoginActivity::class.java))
        }

        try {


            val extras = intent.extras
            findViewById<TextView>(R.id.ConnectedCompanytb).text =
                "Connected Company : ${TallyDashboard.getCompanyName()}"
            // Missing extras throw here. The catch below only prints the trace, so no list or
            // progress dialog is set up.
            mode = extras!!.getString("Mode")
            if (mode == "Online") {
                connectedCompanyName = extras.getString("ConnectedCompanyName")
                accountInternalId = extras.getString("AccountInternalId")
                trbUrl = extras.getString("TrbUrl")
                sessionId = extras.getString("SessionId")
                AppUtils.showProgress("Example Software", "Fetching stock items", false, this)
                fetchStockItems()
            } else {
                loadLocalItems()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads items saved under the same type code that saveItems writes, so offline mode shows
     * whatever the last successful fetch stored.
     */
    private fun loadLocalItems() {
        stockItems = DataBase.Companion!!.getDatabase(this).dataItemDao().findAllByType(2) as ArrayList<LedgerItem>
        currentItems = ArrayList()
        currentItems.addAll(stockItems)
        adapter = LedgerAdapter(currentItems, this, "Item")
        findViewById<RecyclerView>(R.id.recyclerStockItem).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        AppUtils.dismissProgress()
        findViewById<RecyclerView>(R.id.recyclerStockItem).adapter = adapter

    }

    private fun fetchStockItems() {

        // Each fetch gets a new token from IdGenerator, which is sent along with the session.
        tokenValue = IdGenerator.nextId()
        val stringRequest = StringRequest(
            Request.Method.POST,
            "https://api.example/tally/stockItems.php?session=${URLEncoder.encode(sessionId, "UTF-8")}&token=${URLEncoder.encode(
                tokenValue.toString(), "UTF-8"
            )}&company=${URLEncoder.encode(connectedCompanyName, "UTF-8")}&accountinternalid=${URLEncoder.encode(
                accountInternalId, "UTF-8"
            )}&url=${URLEncoder.encode(trbUrl, "UTF-8")}",
            Response.Listener<String> { response ->

                stockItems = TallyXmlParser.parseLedgers(response, "STOCKITEM") ?: ArrayList()
                // Saving runs off the main thread, so the list is shown without waiting for the
                // database write.
                GlobalScope.launch {

                    saveItems(stockItems)

                }
                // A fresh list and adapter are built, and search keeps working because the adapter
                // and currentItems still refer to one object.
                currentItems = ArrayList()
                currentItems.addAll(stockItems)
                adapter = LedgerAdapter(currentItems, this, "Item")
                findViewById<RecyclerView>(R.id.recyclerStockItem).layoutManager =
                    LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                AppUtils.dismissProgress()
                findViewById<RecyclerView>(R.id.recyclerStockItem).adapter = adapter
            },
            Response.ErrorListener { AppUtils.dismissProgress() }
        )

        // A new Volley queue is created for each fetch.
        Volley.newRequestQueue(this).add(stringRequest)
    }

    private suspend fun saveItems(stockItems: List<LedgerItem>) {
        // An empty or failed parse returns early, before the delete, so previously stored items
        // survive for offline use.
        if (stockItems.isEmpty())
            return
        // Delete and then insert replace the whole stored set of this type instead of merging it
        // with the old rows.
        DataBase.Companion!!.getDatabase(this).dataItemDao().deleteByType(2)
        DataBase.Companion!!.getDatabase(this).dataItemDao().insertAll(stockItems)
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {

        menuInflater.inflate(R.menu.menu_search, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val search = menu.findItem(R.id.search)

        searchView = search.actionView as SearchView
        searchView.setSearchableInfo(
            searchManager.getSearchableInfo(componentName)
        )

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean = false

            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query restores every item. Any other text keeps names containing it in
                // any case, so "bolt" keeps "Steel Bolt 10mm".
                if (newText == "") {
                    currentItems.clear()
                    currentItems.addAll(stockItems)
                } else {
                    currentItems.clear()
                    stockItems.forEach {
                        if (it.name!!.toLowerCase()
                                .contains(newText.toLowerCase())
                        ) {
                            currentItems.add(it)
                        }
                    }
                }
                // The adapter must be told because currentItems was changed in place rather than
                // replaced.
                adapter.notifyDataSetChanged()
                return true
            }
        })

        return true

    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {

            // Routing the toolbar home button through onBackPressed means an open search closes
            // before the screen does. True is returned for every item.
            onBackPressed()
        }
        return true
    }


}
