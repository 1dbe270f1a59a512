package com.norderix.employeetracking.utils

import com.norderix.employeetracking.service.LogModel

interface OnEmployeeClick {
    /**
     * Position arrives as a String here, not an Int.
     */
    fun clickPlayBack(log:LogModel,position:String)
    fun clickListener(position: String)
    fun employeeClickListener(model: EmployeeModel)
}
