/*
 * Lists the breeds from a string-array resource in a RecyclerView, as a single-column list or as a
 * grid with the column count passed through newInstance's arguments. onAttach requires the host
 * context to implement OnBreedListFragmentInteractionListener and stores it, and onViewCreated
 * hands that listener to the adapter. Because attach runs before the view is created, the adapter
 * gets the host's listener, and onDetach clears the reference again.
 */
package com.weldalia.mykispot.fragments.pet_fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weldalia.mykispot.R
import com.weldalia.mykispot.adapters.BreedOGRecyclerViewAdapter

class BreedListOGFragment : Fragment() {
    /**
     * Stays 1 when no arguments were set, which gives a linear list.
     */
    private var columnCount = 1

    private var listenerBreed: OnBreedListFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // With a bundle that lacks the key, getInt returns 0, and 0 also selects the linear
            // list below.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the id resolves to no view or to a view that is not a RecyclerView, nothing is set up
        // and the screen stays empty.
        if (view.findViewById<View>(R.id.rvListBreed) is RecyclerView) {
            val recyclerView = view.findViewById<RecyclerView>(R.id.rvListBreed)

            // For example, a columnCount of 3 gives a three-span grid, while 0 or 1 gives a
            // vertical list.
            recyclerView.layoutManager =
                if (columnCount <= 1) LinearLayoutManager(recyclerView.context)
                else GridLayoutManager(recyclerView.context, columnCount)

            val breeds = recyclerView.resources.getStringArray(R.array.breeds)

            recyclerView.adapter = BreedOGRecyclerViewAdapter(breeds.toList(), listenerBreed)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_breed2_list, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnBreedListFragmentInteractionListener) {
            listenerBreed = context
        } else {
            // Failing at attach time makes a host without the listener crash at once rather than
            // when a breed is tapped.
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the field means the fragment no longer refers to the activity once it is
        // detached.
        listenerBreed = null
    }


    interface OnBreedListFragmentInteractionListener {
        fun onListFragmentInteraction(breed: String?)
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        const val BREED_LIST_TAG = "breedListTag"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            BreedListOGFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
