/*
 * Runs a screen that lists employees from the server and lets the user create, update or delete
 * one through a form in a bottom sheet. onCreate builds the loading dialog and the sheet, then the
 * intent extras "add" and "edit" decide whether the form opens at once or the list is fetched
 * first. Tapping a row stores that employee's id in selectedUser and fills the form. The save and
 * delete actions read that id, call the server, and reload the list with getEmployees when the
 * server answers 200 with a body. selectedUser and role are state shared by the form, the list
 * callbacks and the network calls, and the loading dialog is shown while each call is in flight.
 */
package com.norderix.employeetracking

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.norderix.employeetracking.service.DialogFile
import com.norderix.employeetracking.service.LogModel
import com.norderix.employeetracking.utils.EmpAdapter
import com.norderix.employeetracking.utils.EmployeeModel
import com.norderix.employeetracking.utils.NetworkFunction
import com.norderix.employeetracking.utils.NetworkInstance
import com.norderix.employeetracking.utils.OnEmployeeClick
import com.norderix.employeetracking.utils.ResponseModel
import com.norderix.employeetracking.utils.TokenPreference
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Information : AppCompatActivity() , OnEmployeeClick {
    /**
     * Loading dialog from DialogFile; each network method shows it before enqueueing and dismisses
     * it in both callbacks if it is still showing.
     */
    lateinit var dialog: Dialog
    /**
     * Sheet holding the form; it must be assigned in setUpAddEmployee before getEmployees runs,
     * because the list callback sets its state.
     */
    lateinit var curdBottomSheet: BottomSheetBehavior<ConstraintLayout>
    /**
     * Role code sent as the "role" field: 2 when the ownership radio is chosen, 1 otherwise.
     */
    private var role = 1
    /**
     * Id of the employee last tapped in the list. Empty means none is selected, which together
     * with the "add" extra makes saving create a new employee. It is not cleared after a delete or
     * a save.
     */
    private var selectedUser = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)
        dialog = DialogFile.getDialog(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // This runs before getEmployees so that curdBottomSheet is initialised before the list
        // callback touches it.
        setUpAddEmployee(false)

        // Only the "edit" path loads the list at start. On the "add" path the list is first loaded
        // when the form is closed or after a successful create.
        if(intent.hasExtra("edit")) {

            getEmployees()
        }
    }

    /**
     * The toolbar up arrow closes the activity, and the item is still passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item?.itemId == android.R.id.home)
        {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setUpAddEmployee(isEdit: Boolean = false) {
        curdBottomSheet = BottomSheetBehavior.from(findViewById(R.id.sheet_curd))
        curdBottomSheet.isDraggable = false
        curdBottomSheet.isHideable = true
        // With "add" the empty form opens expanded. Otherwise it starts hidden, with the delete
        // link already visible for when a row fills it.
        if (intent.hasExtra("add")) {
            curdBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            curdBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
           val deleteButton = findViewById<TextView>(R.id.tx_delete_emp)
            deleteButton.visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tx_close_curd).setOnClickListener {
            // Closing the form on the add path before any row was tapped is what fetches the list
            // for the first time.
            if (intent.hasExtra("add") && selectedUser.isEmpty()) {
                getEmployees()
            }
            curdBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        }
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { group, checkedId ->
            val radioButton = group.findViewById<RadioButton>(checkedId)
            // The role is picked by matching the checked button's label against the ownership
            // string, so any other button yields 1.
            if (radioButton.text == getString(R.string.ownership)) {
                role = 2
            } else {
                role = 1
            }
        }
        // The checks run in order (name, phone, password, confirmation, match), and only the first
        // failure is shown in a Snackbar.
        findViewById<Button>(R.id.bt_add_emp).setOnClickListener {
            var errorMessage = ""
            if (findViewById<TextInputEditText>(R.id.input_name).text.isNullOrEmpty()) {
                errorMessage = "Full Name field is required"
            } else {
                if (findViewById<TextInputEditText>(R.id.input_phone).text.isNullOrEmpty()) {
                    errorMessage = "Contact field is required"
                } else {
                    // An empty password is an error only when creating, meaning the "add" extra is
                    // present and no row is selected. For an update, blank password fields fall
                    // through to the match check.
                    if (findViewById<TextInputEditText>(R.id.input_pass).text.isNullOrEmpty() && intent.hasExtra(
                            "add"
                        ) && selectedUser.isNullOrEmpty()
                    ) {
                        errorMessage = "Password cannot be empty"
                    } else {
                        if (findViewById<TextInputEditText>(R.id.input_password).text.isNullOrEmpty() && intent.hasExtra(
                                "add"
                            ) && selectedUser.isNullOrEmpty()
                        ) {
                            errorMessage = "Both password are required"
                        } else {
                            // The match check runs for adds and updates alike. Two empty fields
                            // match.
                            if ("${findViewById<TextInputEditText>(R.id.input_password).text}" != "${findViewById<TextInputEditText>(R.id.input_pass).text}"
                            ) {
                                errorMessage = "Both password do not match"
                            }
                        }
                    }
                }
            }
            if (errorMessage.isNotEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_SHORT)
                    .show()
            } else {
                // This is the same create-or-update test used by the password checks. For example,
                // if a row is tapped after opening with "add", selectedUser is set, so the save
                // becomes an update even though the extra is still present.
                if (intent.hasExtra("add") && selectedUser.isNullOrEmpty()) {
                    addEditEmployee(false)
                } else {
                    addEditEmployee(true)
                }
            }
        }
        findViewById<TextView>(R.id.tx_delete_emp).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Message")
                .setMessage("Are you sure to delete ?")
                .setPositiveButton("Yes") { dialogE, _ ->
                    curdBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
                    // The sheet is hidden first, then the employee with the current selectedUser
                    // id is deleted.
                    deleteEmployee()
                    dialogE.dismiss()
                }
                .setNeutralButton("Cancel") { dialogE, _ ->
                    dialogE.dismiss()
                }
                .create().show()
        }
    }

    /**
     * Fills the form with a tapped employee and turns the button into an update action. A role of
     * "1" checks the employee radio, and any other value checks the owner radio. role is also set
     * directly so it matches the server value, not only the radio label.
     */
    private fun showDataOf(emp: EmployeeModel) {
        findViewById<TextInputEditText>(R.id.input_name).text = Editable.Factory.getInstance().newEditable(emp.name)
        findViewById<TextInputEditText>(R.id.input_phone).text = Editable.Factory.getInstance().newEditable(emp.mobile)
        if(emp.role == "1"){
            findViewById<RadioButton>(R.id.radio_emp).isChecked = true
            role = 1
        } else {
            findViewById<RadioButton>(R.id.radio_own).isChecked = true
            role = 2
        }
        findViewById<Button>(R.id.bt_add_emp).text = getString(R.string.update)
        val deleteButton = findViewById<TextView>(R.id.tx_delete_emp)
        deleteButton.visibility = View.VISIBLE
        // Unlike the add form, a filled form can be dragged.
        curdBottomSheet.isDraggable = true
        curdBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Sends the selectedUser id with the token from TokenPreference.getApi. A 200 reply with a
     * body shows the server's message and reloads the list, while other replies only close the
     * loading dialog.
     */
    internal fun deleteEmployee() {
        dialog.show()
        NetworkInstance.instance.create(NetworkFunction::class.java)
            .deleteEmployee(TokenPreference.getApi(this), selectedUser)
            .enqueue(object : Callback<ResponseModel> {
                override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    // Every transport failure is reported with the no-internet text, whatever the
                    // Throwable is.
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.no_internet),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
                override fun onResponse(
                    call: Call<ResponseModel>,
                    response: Response<ResponseModel>
                ) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    // model!! relies on the body null check in this condition.
                    if (response.isSuccessful && response.code() == 200 && response.body() != null) {
                        val model = response.body()
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            model!!.message,
                            Snackbar.LENGTH_SHORT
                        ).show()
                        getEmployees()
                    }
                }
            })
    }

    /**
     * Sends the form as a map with the keys mobile, name, role ("1" or "2") and pass. isUpdate
     * chooses editEmployee with selectedUser or addEmployee, and both replies are handled in the
     * same way.
     */
    private fun addEditEmployee(isUpdate: Boolean = false) {
        dialog.show()
        val networkInstance = NetworkInstance.instance.create(NetworkFunction::class.java)
        val map = HashMap<String, String>()
        map["mobile"] = "${findViewById<TextInputEditText>(R.id.input_phone).text}"
        // The password sent is the text of input_password. It was checked to equal input_pass.
        map["pass"] = "${findViewById<TextInputEditText>(R.id.input_password).text}"
        map["name"] = "${findViewById<TextInputEditText>(R.id.input_name).text}"
        map["role"] = "${role}"
        val call = if (isUpdate) {
            networkInstance.editEmployee(TokenPreference.getApi(this), map, selectedUser)
        } else {
            networkInstance.addEmployee(TokenPreference.getApi(this), map)
        }
        call.enqueue(object : Callback<ResponseModel> {
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.no_internet),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
            override fun onResponse(
                call: Call<ResponseModel>,
                response: Response<ResponseModel>
            ) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                // The reply is handled the same way as in deleteEmployee: the server message is
                // shown and the list is refetched.
                if (response.isSuccessful && response.code() == 200 && response.body() != null) {
                    val model = response.body()
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        model!!.message,
                        Snackbar.LENGTH_SHORT
                    ).show()
                    getEmployees()
                }
            }
        })
    }

    /**
     * Fetches every employee and rebuilds the list. A successful reply with a code other than 200
     * shows an error Snackbar, while an unsuccessful code or a null body shows nothing.
     */
    private fun getEmployees() {
        dialog.show()
        NetworkInstance.instance.create(NetworkFunction::class.java)
            .getAllEmployees(TokenPreference.getApi(this))
            .enqueue(object : Callback<ArrayList<EmployeeModel>> {
                override fun onFailure(call: Call<ArrayList<EmployeeModel>>, t: Throwable) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.no_internet),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
                override fun onResponse(
                    call: Call<ArrayList<EmployeeModel>>,
                    response: Response<ArrayList<EmployeeModel>>
                ) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    if (response.isSuccessful) {
                        if (response.code() == 200) {
                            val list = response.body()
                            if (list != null) {
                                // An empty list leaves nothing to manage, so the dialog's only
                                // button, labelled Cancel, closes the activity.
                                if(list.isEmpty()) {
                                    AlertDialog.Builder(this@Information)
                                        .setTitle("Message")
                                        .setMessage("No Employee found")
                                        .setPositiveButton("Cancel") { dialogE, _ ->
                                            dialogE.dismiss()
                                            this@Information.finish()
                                        }
                                        .create()
                                        .show()
                                } else {
                                    // A non-empty list hides the form and installs a fresh layout
                                    // manager and adapter, so each reload after a save or delete
                                    // replaces the rows.
                                    curdBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
                                    findViewById<RecyclerView>(R.id.emp_list).layoutManager =
                                        LinearLayoutManager(this@Information)
                                    // This activity is passed as both context and OnEmployeeClick,
                                    // so row taps arrive in employeeClickListener.
                                    findViewById<RecyclerView>(R.id.emp_list).adapter =
                                        EmpAdapter(this@Information, list, this@Information)
                                }
                            }
                        } else {
                            Snackbar.make(
                                findViewById(android.R.id.content),
                                "Error occurred while getting employee",
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })
    }

    override fun clickListener(position: String) {

    }

    override fun employeeClickListener(model: EmployeeModel) {
       // The id is stored before the form is filled, so that a later save or delete targets this
       // employee.
       selectedUser = model.idUser
        showDataOf(model)
    }

    override fun clickPlayBack(log: LogModel, idLog: String) {

    }
}
