package com.norderix.employeetracking.utils

import com.norderix.employeetracking.service.LogModel

interface OnEmployeeClick {
    /**
     * idLog is the tapped log's id, which playback asks for.
     */
    fun clickPlayBack(log:LogModel,idLog:String)
    fun clickListener(position: String)
    fun employeeClickListener(model: EmployeeModel)
}
