/*
 * Supplies the four pages of a tutorial pager: every page inflates the same card layout, and
 * binding fills its title, body text and image from the step resources that match the page
 * position. The fixed item count ties the number of pages to the four position branches in the
 * bind method.
 */
package com.weldalia.mykispot

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Strings are read through the context passed in here, while inflation uses the parent view's
 * context.
 */
class ViewPagerAdapter(private val mContext: Context) : RecyclerView.Adapter<PagerVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerVH {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.card_tutorial, parent, false)
        return PagerVH(
            itemView
        )
    }

    /**
     * Each branch overwrites all three views, so a recycled card never keeps text or an image from
     * an earlier step; position 2, for example, shows the step3 resources.
     */
    override fun onBindViewHolder(holder: PagerVH, position: Int) {
        holder.itemView.apply {
            if(position==0){
                findViewById<TextView>(R.id.titleTutorial).text = mContext.getString(R.string.step1_tutorial_title)
                findViewById<TextView>(R.id.textTutorial).text = mContext.getString(R.string.step1_tutorial_text)
                findViewById<ImageView>(R.id.imageViewTutorial).setImageResource(R.drawable.ic_step1_tutorial)
            }

            if(position==1){
                findViewById<TextView>(R.id.titleTutorial).text = mContext.getString(R.string.step2_tutorial_title)
                findViewById<TextView>(R.id.textTutorial).text = mContext.getString(R.string.step2_tutorial_text)
                findViewById<ImageView>(R.id.imageViewTutorial).setImageResource(R.drawable.ic_step2_tutorial)
            }

            if(position==2){
                findViewById<TextView>(R.id.titleTutorial).text = mContext.getString(R.string.step3_tutorial_title)
                findViewById<TextView>(R.id.textTutorial).text = mContext.getString(R.string.step3_tutorial_text)
                findViewById<ImageView>(R.id.imageViewTutorial).setImageResource(R.drawable.ic_step3_tutorial)
            }

            if(position==3){
                findViewById<TextView>(R.id.titleTutorial).text = mContext.getString(R.string.step4_tutorial_title)
                findViewById<TextView>(R.id.textTutorial).text = mContext.getString(R.string.step4_tutorial_text)
                findViewById<ImageView>(R.id.imageViewTutorial).setImageResource(R.drawable.ic_step4_tutorial)
            }
        }
    }

    /**
     * Must match the branches above: a count above 4 would show pages that keep whatever the
     * layout or a recycled card last held.
     */
    override fun getItemCount(): Int {
        return 4
    }

}
