/*
 * Keeps a signed-in user's session values in one private SharedPreferences file: an api string,
 * id, role, name, punch and break ids, and a punch start time. Each method reopens the file from
 * the given Context and reassigns the shared companion fields, so no setup call has to come before
 * any getter or setter. Setters stage values on an editor and commit them, and logout clears every
 * key. Getters return fallback values for absent keys.
 */
package com.norderix.employeetracking.utils

import android.content.Context
import android.content.SharedPreferences

class TokenPreference {

    companion object {
        /**
         * Reassigned at the start of every method before it is read, so it only ever holds the
         * most recently opened preferences.
         */
        private lateinit var sharedPreferences: SharedPreferences
        private lateinit var editor: SharedPreferences.Editor

        /**
         * Stores the four session values in one edit; commit writes them synchronously, so a
         * getter called right afterwards sees them.
         */
        fun addData(api: String, id: String, role: String, name: String, context: Context) {

            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            editor.putString("api", api)
            editor.putString("id", id)
            editor.putString("role", role)
            editor.putString("name", name)

            editor.commit()
            editor.apply()
        }

        /**
         * Overwrites any earlier punch id, which stays until logout clears the file.
         */
        fun addPunchID(id: String, context: Context) {

            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            editor.putString("punch", id)

            editor.commit()
            editor.apply()
        }

        /**
         * The time is stored unchanged as a Long under its own key, separate from the punch id.
         */
        fun addStart (stime: Long, context: Context) {

            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            editor.putLong("punchTime", stime)

            editor.commit()
            editor.apply()
        }

        fun addBreakID(id: String, context: Context) {

            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            editor.putString("break", id)

            editor.commit()
            editor.apply()
        }
        /**
         * Removes every key, including punch, break and punch time, so afterwards getApi returns
         * "none", getID returns "0" and getPunchTime returns 0.
         */
        fun logout(context: Context) {
            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            editor.clear()

            editor.commit()
            editor.apply()
        }

        fun getApi(context: Context): String? {

            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            // "none" comes back when no api value is saved, so callers can test for that string
            // instead of null.
            return sharedPreferences.getString("api", "none")
        }
        fun getPunchID(context: Context): String? {

            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            return sharedPreferences.getString("punch", "none")
        }

        fun getBreakID(context: Context): String? {

            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            return sharedPreferences.getString("break", "none")
        }

        fun getPunchTime(context: Context): Long {

            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            return sharedPreferences.getLong("punchTime", 0)
        }

        fun getID(context: Context): String? {

            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            // id and role fall back to "0", unlike the api, punch and break getters, which fall
            // back to "none".
            return sharedPreferences.getString("id", "0")
        }

        fun getRole(context: Context): String? {

            sharedPreferences = context.getSharedPreferences("emplyeetracking", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            editor.apply()

            return sharedPreferences.getString("role", "0")
        }
    }
}
