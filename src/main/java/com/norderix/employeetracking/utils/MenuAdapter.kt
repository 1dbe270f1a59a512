/*
 * Shows a fixed three-item menu: start day, take a break, end day. Name, colour and icon come from
 * three parallel arrays read at the same index, so the arrays must keep the same length and order,
 * and getItemCount counts only menuName. One index held in isStarted is drawn greyed. A click on
 * any item, greyed or not, forwards its index to OnClickListener.
 */
package com.norderix.employeetracking.utils

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norderix.employeetracking.R

class MenuAdapter(private val context: Context, private val clickListener: OnClickListener) : RecyclerView.Adapter<MenuAdapter.ViewHolder>() {

    val menuName = arrayOf(context.getString(R.string.start_day), context.getString(R.string.take_a_break), context.getString(R.string.end_day))
    val backgroundIconColor = arrayOf(R.color.menuOne, R.color.menuTwo, R.color.menuThree)
    val iconReference = arrayOf(R.drawable.ic_play_arrow_black_24dp, R.drawable.ic_pause_black_24dp, R.drawable.ic_stop_black_24dp)
    /**
     * -1 matches no position in 0..2, so no item is greyed.
     */
    var isStarted: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.element_menu, parent, false)
        return ViewHolder(view)
    }

    /**
     * Only one index can be greyed at a time. Rebinding every row restores the colours of the item
     * that was greyed before.
     */
    fun disableButton(started: Int){
        isStarted = started
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return menuName.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.txName.text = menuName[position]

        if (isStarted == position){
            holder.imgIcon.background.setColorFilter(ContextCompat.getColor(context, R.color.disabled), PorterDuff.Mode.SRC_IN)
            holder.imgIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray), PorterDuff.Mode.SRC_IN)
            holder.imgIcon.setImageResource(iconReference[position])
        } else{
            // A recycled holder may still carry the grey tint from an earlier greyed bind, so it
            // is cleared before the normal colour is applied.
            holder.imgIcon.clearColorFilter()
            holder.imgIcon.background.setColorFilter(ContextCompat.getColor(context, backgroundIconColor[position]), PorterDuff.Mode.SRC_IN)
            holder.imgIcon.setImageResource(iconReference[position])
        }
        holder.mainLayout.tag = position
        // The listener is also set for the greyed item, so that item stays clickable.
        holder.mainLayout.setOnClickListener {
            clickListener.clickListener(it.tag as Int)
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val txName: TextView = itemView.findViewById(R.id.tx_menu)
        val imgIcon: ImageView = itemView.findViewById(R.id.img_icon)
        val mainLayout: ConstraintLayout = itemView.findViewById(R.id.main_menu)
    }
}
