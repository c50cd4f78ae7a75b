/*
 * Fetches the selected tracker's events from the server and shows them in a RecyclerView, as a
 * list or a grid depending on the column-count argument. onViewCreated sets the layout manager and
 * builds the adapter from the first response. updateList can be called later to reload the list in
 * place, build the adapter if it is still missing, and show or hide the empty-list text. Both
 * paths go through getEvents, which sends the request with the stored authorization and hands over
 * parsed events only on HTTP 200. The host activity must implement
 * OnListFragmentInteractionListener, which is passed to the adapter.
 */
package com.weldalia.mykispot.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.adapters.EventsRecyclerViewAdapter
import com.weldalia.mykispot.models.Event
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EventsFragment : Fragment() {

    /**
     * With no arguments it stays 1. A missing key in a present bundle reads as 0. Both give a
     * linear list, while 3 gives a three-span grid.
     */
    private var columnCount = 1

    private var listener: OnListFragmentInteractionListener? = null

    private var adapter: EventsRecyclerViewAdapter? = null

    /**
     * Passed to the adapter. updateList edits it in place, whereas the first response replaces
     * both the list and the adapter.
     */
    var data: ArrayList<Event> = ArrayList()

    /**
     * Set in onCreateView. While it is null, getEvents drops every parsed event and hands over an
     * empty list.
     */
    var myContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the adapter
        if (requireView().findViewById<View>(R.id.listEvents) is RecyclerView) {
            with(requireView().findViewById<RecyclerView>(R.id.listEvents)) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(this@EventsFragment.context)
                    else -> GridLayoutManager(this@EventsFragment.context, columnCount)
                }
                // The adapter is made by this first response, or by updateList() if that answers
                // first (the first request has no tracker id on a first login).
                getEvents { eventsArr ->
                    data = eventsArr

                    this@EventsFragment.adapter =
                        EventsRecyclerViewAdapter(data, listener, this@EventsFragment.resources)
                    requireView().findViewById<RecyclerView>(R.id.listEvents).adapter = this@EventsFragment.adapter
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_events_list, container, false)
        myContext = context
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            // Thrown during attach, so a host without the listener fails as soon as the fragment
            // is attached.
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment keeps no reference to the detached activity.
        listener = null
    }

    fun updateList(){

        getEvents { eventsArr ->
            data.clear()
            data.addAll(eventsArr)
            if (adapter == null) {
                adapter = EventsRecyclerViewAdapter(data, listener, resources)
                requireView().findViewById<RecyclerView>(R.id.listEvents).adapter = adapter
            }
            adapter?.notifyDataSetChanged()

            // Only this path sets tvNoEvents; the first load in onViewCreated leaves it as the
            // layout defines it.
            if (data.isEmpty()){
                requireView().findViewById<TextView>(R.id.tvNoEvents).visibility = View.VISIBLE
            }else{
                requireView().findViewById<TextView>(R.id.tvNoEvents).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * ship runs only on HTTP 200 while the fragment is added. Other codes and failures never call
     * it, so the caller's views stay as they were.
     */
    private fun getEvents(ship: (ArrayList<Event>) -> Unit) {

        Log.d("EventsGet", "now")

        val prefs = MyPreferences()

        // The selected tracker's id is used first, and the stored selectedTrackID is read only
        // when that id is empty. Only a missing activity or a null stored value ends the call
        // without sending a request.
        var trackerId: String = TrackerInformationHandler.getSelectedTracker().id
        if (trackerId == "") {
            trackerId = prefs.getString(activity?.applicationContext ?: return, "selectedTrackID", "") ?: return
        }
        val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.getEvents(
            Token.getAuthorization(),
            trackerId
        ).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // A response that arrives after the fragment is removed is dropped, so ship never
                // touches views that are gone.
                if (!isAdded) return
                if (response.code() == 200) {
                    val events: ArrayList<Event> = ArrayList()

                    // A missing body, data object or events array yields an empty list, which is
                    // still shipped. Each element must be a JSON object with event_name and
                    // timestamp, otherwise parsing throws.
                    val dataJson = response.body()?.getAsJsonObject("data")
                    val evList = dataJson?.getAsJsonArray("events")

                    // Every event is labelled with the nickname of the tracker selected when the
                    // response arrives, not when the request was sent.
                    evList?.forEach {
                        val event = it as JsonObject
                        myContext?.let { ctx ->
                            events.add(
                                Event(
                                    event.get("event_name").asString,
                                    event.get("timestamp").asString,
                                    TrackerInformationHandler.getSelectedTracker().nickname,
                                    ctx
                                )
                            )
                        }
                    }

                    ship(events)
                }
            }

            // Failures are ignored, so ship is not called and the list keeps whatever it showed
            // before.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {

            }
        })
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Event?)
    }

    companion object {

        const val EVENTS_FRAGMENT_TAG = "events"

        const val ARG_COLUMN_COUNT = "column-count"

    }
}
