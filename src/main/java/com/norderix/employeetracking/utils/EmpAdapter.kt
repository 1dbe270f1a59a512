/*
 * Shows employee rows in a RecyclerView, each with a name, mobile text, a two-letter initials
 * badge, last login and a call prompt. The rows come from empList, which filter() swaps for the
 * matching entries of SearchActivity.employeeList, so every position after a filter refers to the
 * filtered list. Tapping a row sends both the employee and its position to OnEmployeeClick. Each
 * model's isSelected flag decides whether the row offers a dial action or shows a fixed label.
 */
package com.norderix.employeetracking.utils

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norderix.employeetracking.R
import com.norderix.employeetracking.SearchActivity

class EmpAdapter(private val context: Context, private var empList: ArrayList<EmployeeModel>, private val clickListener: OnEmployeeClick)
    : RecyclerView.Adapter<EmpAdapter.ViewHolder>(){

    /**
     * Every filter call reuses this list. After the first filter, empList is this same object, so
     * the clear() in filter() also empties the shown list until the loop refills it.
     */
    private var searchList = ArrayList<EmployeeModel>()

    /**
     * The badge colour goes by row position, so each of the three is used and a rebind keeps it.
     */
    val backgroundIconColor = arrayOf(R.color.menuOne_fill, R.color.menuTwo_fill, R.color.menuThree_fill)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.element_employee, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return empList.size
    }

    fun filter(search: String){
        searchList.clear()

        // Going over 1..size and reading i - 1 visits indexes 0..size-1. An empty source gives the
        // empty range 1..0, so no rows are shown.
        for (i in 1..SearchActivity.employeeList.size){
            val tName = SearchActivity.employeeList[(i - 1)].name.toLowerCase()
            val filter = search.toLowerCase()
            if (tName.contains(filter)){
                searchList.add(SearchActivity.employeeList[(i - 1)])
            }
        }
        // From here on the list passed to the constructor is no longer read.
        empList = searchList
        notifyDataSetChanged()
    }

    /**
     * position indexes the current, possibly filtered, list. The caller clears the old selection
     * first.
     */
    fun showSelected(position: Int) {
        empList[position].isSelected = true
        notifyItemChanged(position)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.txName.text = empList[position].name
        holder.contact.text = context.getString(R.string.mobile_temp, empList[position].mobile)
        // take(2) never goes past the name's length, so "al" gives "AL" and a one-letter name
        // gives one letter.
        holder.initials.text = empList[position].name.take(2).toUpperCase()
        // Row 4 gets index 4 % 3 = 1, which is menuTwo_fill.
        holder.initials.background.setColorFilter(ContextCompat.getColor(context,
            backgroundIconColor[position % backgroundIconColor.size]), PorterDuff.Mode.SRC_IN)
        holder.lastLogin.text = empList[position].logged

        // The listener reads the position from the tag, not from a captured value. A recycled view
        // therefore reports the position it was last bound to.
        holder.layout.tag = position
        holder.layout.setOnClickListener {
            val pos = it.tag as Int
            clickListener.employeeClickListener(empList[pos])
            // The same position is passed again, but as a string.
            clickListener.clickListener(pos.toString())
        }

        // Selected rows show a fixed green label in place of the call prompt, and it dials nothing.
        if (empList[position].isSelected){
            holder.callButton.text = "Selected Employee"
            holder.callButton.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark))
            holder.callButton.setOnClickListener(null)
        }else {

            holder.callButton.text = context.getString(R.string.make_call)
            holder.callButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            // The dial handler reads its position from this tag in the same way as the row click.
            holder.callButton.tag = position
            holder.callButton.setOnClickListener {
                val pos = it.tag as Int
                val intent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:${empList[pos].mobile}")
                )

                // If the dialer cannot be started because of a SecurityException, the tap does
                // nothing and no message is shown.
                try {
                    context.startActivity(intent)
                } catch (s: SecurityException) {
                }
            }
        }
    }

    /**
     * Each view is looked up once when the row is inflated and reused on every rebind.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val txName: TextView = itemView.findViewById(R.id.tx_name)
        val contact: TextView = itemView.findViewById(R.id.tx_contact)
        val initials: TextView = itemView.findViewById(R.id.tx_one)
        val lastLogin: TextView = itemView.findViewById(R.id.tx_last)
        val layout: CardView = itemView.findViewById(R.id.emp_layout)
        val callButton: TextView = itemView.findViewById(R.id.tx_call)
    }
}
