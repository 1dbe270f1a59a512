/*
 * Two callbacks that receive a tapped row's adapter position.
 */
package com.norderix.employeetracking.utils

interface OnClickListener {

    fun ownerClickListener(position: Int)

    fun clickListener(position: Int)
}
