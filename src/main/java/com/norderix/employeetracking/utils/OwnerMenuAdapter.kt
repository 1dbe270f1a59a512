/*
 * Shows the owner's fixed menu in a RecyclerView, where row i pairs menuName[i] with
 * iconReference[i] and a tap reports that index through ownerClickListener. The position is stored
 * in the row's tag at bind time, and the click handler reads the index back from the tapped view.
 */
package com.norderix.employeetracking.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.norderix.employeetracking.R

class OwnerMenuAdapter(
        private val context: Context,
        private val clickListener: OnClickListener
) : RecyclerView.Adapter<OwnerMenuAdapter.ViewHolder>() {

    /**
     * Both arrays hold seven entries read by the same index, and getItemCount uses this one, so a
     * shorter iconReference would throw in onBindViewHolder. Order sets the reported index:
     * menu_six is row 4 with the web icon, and menu_five is row 6 with the exit icon.
     */
    val menuName = arrayOf(
        context.resources.getString(R.string.menu_one),
        context.resources.getString(R.string.menu_two),
        context.resources.getString(R.string.menu_three),
        context.resources.getString(R.string.menu_four),
        context.resources.getString(R.string.menu_six),
        context.resources.getString(R.string.menu_seven),
        context.resources.getString(R.string.menu_five),
    )

    val iconReference = arrayOf(
            R.drawable.ic_supervisor_account_black_24dp,
            R.drawable.ic_edits_black_24dp,
            R.drawable.ic_my_location_black_24dp,
            R.drawable.ic_play_circle_outline_black_24dp,
            R.drawable.ic_web_black_24dp,
            R.drawable.ic_help_outline_black_24dp,
            R.drawable.ic_exit_to_app_black_24dp
    )

    var isStarted = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        val root = LayoutInflater.from(context).inflate(R.layout.element_owner_menu, parent, false)
        return ViewHolder(root)
    }

    /**
     * Stores the value, then rebinds every row.
     */
    fun disableButton(started: Int) {
        isStarted = started
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = menuName.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.txName.text = menuName[position]
        holder.imgIcon.setImageResource(iconReference[position])
        holder.mainLayout.tag = position

        holder.mainLayout.setOnClickListener { view ->
            clickListener.ownerClickListener(view.tag as Int)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txName: TextView = itemView.findViewById(R.id.tx_menu)
        val imgIcon: ImageView = itemView.findViewById(R.id.img_icon)
        val mainLayout: ConstraintLayout = itemView.findViewById(R.id.main_menu)
    }
}
