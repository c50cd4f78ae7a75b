/*
 * A plain RecyclerView view holder that adds nothing to its item view.
 */
package com.weldalia.mykispot

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PagerVH(itemView: View) : RecyclerView.ViewHolder(itemView)
