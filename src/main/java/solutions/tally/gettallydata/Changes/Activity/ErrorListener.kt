/*
 * Closes the shared progress dialog when a network request fails, and shows no error message.
 */
package solutions.tally.gettallydata.Changes.Activity

import com.android.volley.Response
import com.android.volley.VolleyError

import solutions.tally.gettallydata.AppUtils

internal object ErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        AppUtils.dismissProgress()
    }
}
