/*
 * Lists tracking log entries, each row showing its start and end text. The adapter holds the given
 * list by reference and does not filter it. Tapping a row passes that entry and its idLog to
 * OnEmployeeClick.clickPlayBack.
 */
package com.norderix.employeetracking.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.norderix.employeetracking.R
import com.norderix.employeetracking.service.LogModel

class LogAdapter(private val context: Context, private val logs: ArrayList<LogModel>, private val clickListener: OnEmployeeClick)
    : RecyclerView.Adapter<LogAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.element_logs, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return logs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.startTx.text = logs[position].start
        holder.endTx.text = logs[position].end

        // The click handler reads the position back from the tag, so a recycled row reports the
        // entry it currently shows.
        holder.layout.tag = position
        holder.layout.setOnClickListener {
            // idLog is passed alongside the model even though the model already carries it.
            clickListener.clickPlayBack(logs[(it.tag as Int)], logs[(it.tag as Int)].idLog)
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val startTx: TextView = itemView.findViewById(R.id.tx_start_track)
        val endTx: TextView = itemView.findViewById(R.id.tx_end_track)
        val layout: ConstraintLayout = itemView.findViewById(R.id.sheet_logs)

    }
}
