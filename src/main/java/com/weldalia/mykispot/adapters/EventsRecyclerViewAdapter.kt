/*
 * Shows a list of Event objects in a RecyclerView, inflating one events_item row per event. Each
 * row gets the event text, its formatted time and its icon. The Resources passed in are used only
 * for formatting the time.
 */
package com.weldalia.mykispot.adapters

import android.content.res.Resources
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldalia.mykispot.R
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.fragments.EventsFragment
import com.weldalia.mykispot.models.Event

class EventsRecyclerViewAdapter(
        private val events: List<Event>,
        private val mListener: EventsFragment.OnListFragmentInteractionListener?,
        private val resources: Resources
        ) : RecyclerView.Adapter<EventsRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.events_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d("eventsLog", events.size.toString())
        val event: Event = events[position]
        holder.mTextOfEvent.text = event.text
        // The formatted date and hour may contain line breaks, which are replaced by spaces so the
        // whole timestamp fits on one line in the row.
        holder.mDateOfEvent.text = Utils.bakeStringForDateAndHour(event.time, resources, true).replace("\n", " ")
        // event.icon is treated as a drawable resource id.
        holder.mIconOfEvents.setImageResource(event.icon)
        // Storing the Event as the row's tag lets any code holding the view get back the item it
        // shows.
        holder.mView.tag = event
    }

    override fun getItemCount(): Int = events.size

    /**
     * The three child views are looked up once when the holder is created, so binding only assigns
     * values.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTextOfEvent: TextView = mView.findViewById(R.id.eventText)
        val mDateOfEvent: TextView = mView.findViewById(R.id.dateOfEvent)
        val mIconOfEvents: ImageView = mView.findViewById(R.id.eventIcon)

        override fun toString(): String {
            return super.toString() + " '" + mDateOfEvent.text + "'"
        }
    }
}
