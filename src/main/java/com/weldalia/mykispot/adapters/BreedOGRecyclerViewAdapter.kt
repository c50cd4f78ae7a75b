/*
 * Shows breed names in a RecyclerView, one row per string, and passes the tapped breed to an
 * optional listener. A single click listener, built once in init, is shared by every row. Each
 * bound row stores its breed string in the view tag, and that listener reads it back on click.
 */
package com.weldalia.mykispot.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldalia.mykispot.R
import com.weldalia.mykispot.fragments.pet_fragments.BreedListOGFragment

class BreedOGRecyclerViewAdapter(
        private val breeds: List<String>,
        private val mListenerBreed: BreedListOGFragment.OnBreedListFragmentInteractionListener?

) : RecyclerView.Adapter<BreedOGRecyclerViewAdapter.ViewHolder>() {

    /**
     * Reused for every row, so binding a row does not create a new listener.
     */
    private val mOnClickListener: View.OnClickListener

    init {

        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as String
            // Notify the listener, if any, that a breed has been selected.
            mListenerBreed?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_breed2, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val breed = breeds[position]
        holder.mContentView.text = breed

        with(holder.mView) {
            // The tag must hold a String before any click, because the shared listener casts it
            // with as String. Rebinding a recycled row replaces the previous breed.
            tag = breed
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = breeds.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = mView.findViewById(R.id.content)
        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
