/*
 * Lets the user pick an employee from a server list, then either returns one of that employee's
 * logs to the caller or downloads a CSV report for a date range. The launching intent picks the
 * mode. An "empId" extra loads logs at once, a "report" extra turns on the date buttons and report
 * card, and otherwise an employee click loads that employee's logs. Each network call shows the
 * shared progress dialog and dismisses it in both callbacks. The fields selected, name and mobile
 * are set by employee clicks and read when a log is returned or a report requested; report bytes
 * go to a file whose path a notification then shows.
 */
package com.norderix.employeetracking

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.norderix.employeetracking.service.DialogFile
import com.norderix.employeetracking.service.LogModel
import com.norderix.employeetracking.utils.EmpAdapter
import com.norderix.employeetracking.utils.EmployeeModel
import com.norderix.employeetracking.utils.LogAdapter
import com.norderix.employeetracking.utils.NetworkFunction
import com.norderix.employeetracking.utils.NetworkInstance
import com.norderix.employeetracking.utils.OnEmployeeClick
import com.norderix.employeetracking.utils.TokenPreference

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as its own click listener for both adapters and as the date picker's callback, so every
 * UI event ends up changing the fields below.
 */
class SearchActivity : AppCompatActivity(), OnEmployeeClick, DatePickerDialog.OnDateSetListener {
    /**
     * Progress dialog from DialogFile, assigned first in onCreate before any request shows it;
     * reading this lateinit field earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var dialog: Dialog
    /**
     * Formats picked dates into the button texts, which generateReport later sends unchanged as
     * the start and end values.
     */
    var simpleDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Set by the start or end button just before the single shared picker opens; tells onDateSet
     * which button receives the date.
     */
    var isStart = false
    var datePickerDialog: DatePickerDialog? = null
    /**
     * Id of the chosen employee; the empty string means none, which the download button checks
     * before requesting a report.
     */
    var selected = ""
    var name = ""
    var mobile = ""
    override fun onDateSet(p0: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker and Calendar both count months from 0, so month passes through unchanged and
        // the MM pattern prints it one higher; month 0 becomes "01".
        val newDate = Calendar.getInstance()
        newDate.set(year, month, dayOfMonth)
        if (isStart) {
            findViewById<TextView>(R.id.bt_start).text = simpleDateFormat.format(newDate.time)
        } else {
            findViewById<TextView>(R.id.bt_end).text = simpleDateFormat.format(newDate.time)
        }
    }

    override fun clickPlayBack(log: LogModel, idLog: String) {
        // Writes onto the intent that launched this activity and hands it back as the result, so
        // the caller gets its own extras plus these.
        intent.putExtra("id", idLog)
        intent.putExtra("end", log.end)
        intent.putExtra("start", log.start)
        // When logs came from the "empId" extra with no employee click, selected, name and mobile
        // still hold their empty initial values here.
        intent.putExtra("idUser", selected)
        intent.putExtra("name", name)
        intent.putExtra("mobile", mobile)

        this.setResult(Activity.RESULT_OK, intent)
        this.finish()
    }

    override fun employeeClickListener(model: EmployeeModel) {
        // In report mode a click only records the employee and reveals the date card; otherwise it
        // swaps the list for that employee's logs and keeps name and mobile for clickPlayBack.
        if (intent.hasExtra("report")) {
            findViewById<CardView>(R.id.report_card).visibility = View.VISIBLE
            selected = model.idUser
        } else {
            // This icon leads back to the employee list.
            findViewById<ImageView>(R.id.img_list_emp).visibility = View.VISIBLE
            selected = model.idUser
            getAllLogs(model.idUser)
            name = model.name
            mobile = model.mobile
        }
    }

    override fun clickListener(position: String) {
        // -1 means nothing is selected yet. The old mark is cleared on the employee before the new
        // row is shown, as a search may have moved or hidden its row, so only one row is marked.
        // toInt throws on a non-numeric position.
        if (prevPosition != -1) {
            employeeList.forEach { it.isSelected = false }
            empAdapter?.notifyDataSetChanged()
        }
        empAdapter?.showSelected(position.toInt())
        prevPosition = position.toInt()
    }

    /**
     * Null until the employee list first loads, so filtering and selection calls before then do
     * nothing.
     */
    var empAdapter: EmpAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        supportActionBar?.hide()
        // Created before either request below, since both show it immediately.
        dialog = DialogFile.getDialog(this)
        if (intent.hasExtra("empId")) {
            findViewById<ImageView>(R.id.img_list_emp).visibility = View.VISIBLE
            getAllLogs(intent.getStringExtra("empId")!!)
        } else {
            getEmployees()
        }
        // Stays hidden until an employee click reveals it in report mode.
        findViewById<CardView>(R.id.report_card).visibility = View.GONE

        if (intent.hasExtra("report")) {
            findViewById<TextView>(R.id.bt_start).setOnClickListener {
                isStart = true
                // The listener is set before the picker exists, but clicks only arrive after
                // onCreate returns, by which time the picker below has been built.
                datePickerDialog?.show()
            }
            findViewById<TextView>(R.id.bt_end).setOnClickListener {
                isStart = false
                datePickerDialog?.show()
            }
            findViewById<Button>(R.id.bt_download).setOnClickListener {
                // Permission is checked before any input; without it the tap only asks for
                // permission, and the checks below run on a later tap.
                if (ContextCompat.checkSelfPermission(
                        this@SearchActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                )
                    // The checks run in the order employee, start day, end day, and only the first
                    // failure is reported. A date counts as unpicked while its button still shows
                    // the placeholder string that onDateSet replaces.
                    if (selected.equals("")) {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Select an employee from list to continue",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    } else if (findViewById<TextView>(R.id.bt_start).text.toString() == getString(R.string.start_day)) {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Please select a start day",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    } else if (findViewById<TextView>(R.id.bt_end).text.toString() == getString(R.string.end_day)) {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Please select a end day",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    } else {
                        generateReport()
                    }
                else
                    askPermission()
            }
            // Opens on the date held in cal, which is taken when the activity object is built, so
            // both buttons start on that day; this activity is both the context and the listener.
            datePickerDialog = DatePickerDialog(
                this,
                this,
                cal[Calendar.YEAR],
                cal[Calendar.MONTH],
                cal[Calendar.DAY_OF_MONTH]
            )
        }
        // Hidden on the employee list. Logs loaded directly keep it, to reach the list.
        if (!intent.hasExtra("empId")) findViewById<ImageView>(R.id.img_list_emp).visibility = View.GONE

        // Fetches the employee list from the server again instead of restoring the earlier
        // adapter.
        findViewById<ImageView>(R.id.img_list_emp).setOnClickListener {
            findViewById<ImageView>(R.id.img_list_emp).visibility = View.GONE
            this@SearchActivity.getEmployees()
        }

        findViewById<EditText>(R.id.search_text).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Filters by the whole current text on each change; with no adapter yet, nothing
                // happens.
                empAdapter?.filter(p0.toString())

            }

        })

    }

    private fun askPermission() {
        if (ContextCompat.checkSelfPermission(
                this@SearchActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        )
            // Request code 1112 is never read back, because this class overrides no
            // permission-result callback, so after a grant the download starts only on the user's
            // next tap.
            ActivityCompat.requestPermissions(
                this@SearchActivity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1112
            )
    }

    /**
     * Row index last marked by clickListener, read there to decide whether old marks must be
     * cleared first.
     */
    var prevPosition = -1

    /**
     * Read only when the date picker is built, so it fixes the picker's first date at the time
     * this object was constructed.
     */
    var cal: Calendar = Calendar.getInstance()
    private fun getEmployees() {
        dialog.show()
        val networkFunction =
            NetworkInstance.instance.create(NetworkFunction::class.java)

        // Retrofit delivers these callbacks on the Android main thread, so they can touch views
        // directly.
        networkFunction.getAllEmployees(TokenPreference.getApi(this)).enqueue(object : Callback<ArrayList<EmployeeModel>> {
            override fun onFailure(
                call: Call<ArrayList<EmployeeModel>>,
                t: Throwable
            ) {
                // Dismissed in both callbacks so that a failed request does not leave the progress
                // dialog on screen.
                if (dialog.isShowing)
                    dialog.dismiss()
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
                if (dialog.isShowing)
                    dialog.dismiss()
                // isSuccessful covers codes 200 to 299, so a 201 reaches the error snackbar below,
                // while a 404 or 500 only dismisses the dialog and shows nothing. A 200 with a
                // null body also shows nothing.
                if (response.isSuccessful) {
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            val arrayList = response.body()!!
                            if (arrayList.isEmpty()) {
                                val message = AlertDialog.Builder(this@SearchActivity)
                                message.setTitle("Message")
                                    .setMessage("No Employee found")
                                    .setPositiveButton("Cancel") { dialog, _ ->
                                        dialog.dismiss()
                                        // With no employees there is nothing to choose, so the
                                        // only button closes the activity.
                                        this@SearchActivity.finish()
                                    }.create()
                                message.show()
                            } else {
                                findViewById<RecyclerView>(R.id.search_items).layoutManager =
                                    LinearLayoutManager(this@SearchActivity)
                                // Kept in the companion so it outlives this instance;
                                // clickListener clears the marks on these same objects.
                                employeeList = arrayList
                                empAdapter = EmpAdapter(
                                    this@SearchActivity, employeeList,
                                    this@SearchActivity
                                )
                                findViewById<RecyclerView>(R.id.search_items).adapter =
                                    empAdapter
                            }
                        }
                    } else {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Error occurred while getting employee", Snackbar.LENGTH_SHORT
                        ).show()
                    }

                }
            }
        })
    }

    private fun getAllLogs(idUser: String) {
        dialog.show()
        val networkFunction =
            NetworkInstance.instance.create(NetworkFunction::class.java)
        networkFunction.getEmployeeLogs(TokenPreference.getApi(this), idUser).enqueue(object : Callback<ArrayList<LogModel>> {
            override fun onFailure(call: Call<ArrayList<LogModel>>, t: Throwable) {
                if (dialog.isShowing) dialog.dismiss()
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.no_internet),
                    Snackbar.LENGTH_SHORT
                ).show()
            }

            override fun onResponse(
                call: Call<ArrayList<LogModel>>,
                response: Response<ArrayList<LogModel>>
            ) {
                if (dialog.isShowing)
                    dialog.dismiss()
                if (response.isSuccessful) {
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            val arrayList = response.body()!!
                            // Unlike the employee case, an empty log list leaves the activity open
                            // and whatever list was showing stays on screen.
                            if (arrayList.isEmpty()) {
                                val message = AlertDialog.Builder(this@SearchActivity)
                                message.setTitle("Message")
                                    .setMessage("No Logs found")
                                    .setPositiveButton("Cancel") { dialog, _ ->
                                        dialog.dismiss()
                                    }.create()
                                message.show()
                            } else {
                                findViewById<RecyclerView>(R.id.search_items).layoutManager =
                                    LinearLayoutManager(this@SearchActivity)
                                // Replaces the employee adapter on the same RecyclerView; log
                                // clicks come back to this activity through clickPlayBack.
                                findViewById<RecyclerView>(R.id.search_items).adapter =
                                    LogAdapter(this@SearchActivity, arrayList, this@SearchActivity)
                            }
                        }
                    } else {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Error occurred while getting employee", Snackbar.LENGTH_SHORT
                        ).show()
                    }

                }
            }
        })

    }

    companion object {
        /**
         * Shared by every SearchActivity instance for the life of the process and replaced on each
         * successful employee load.
         */
        var employeeList = arrayListOf<EmployeeModel>()
    }

    fun generateReport() {
        dialog.show()
        val networkFunction =
            NetworkInstance.instance.create(NetworkFunction::class.java)
        val map = HashMap<String, String>()
        // The button texts are sent as they stand; the download guards have already made sure
        // neither is still a placeholder.
        map["start"] = findViewById<TextView>(R.id.bt_start).text.toString()
        map["end"] = findViewById<TextView>(R.id.bt_end).text.toString()
        // selected is sent as the employee id, together with the token and the date map.
        val responseBodyCall = networkFunction.reports(TokenPreference.getApi(this), map, selected)
        responseBodyCall.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (dialog.isShowing) dialog.dismiss()
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.no_internet),
                    Snackbar.LENGTH_SHORT
                ).show()
            }


            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (dialog.isShowing)
                    dialog.dismiss()
                if (response.isSuccessful) {
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            // A 200 with a null body neither writes a file nor tells the user.
                            downloadFile(response.body()!!)
                        }
                    } else {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Error occurred while getting employee", Snackbar.LENGTH_SHORT
                        ).show()
                    }

                }
            }
        })

    }

    fun downloadFile(body: ResponseBody) {
        try {
            // The file goes to the root of shared external storage under a fixed name, so each
            // report overwrites the last one.
            val root = Environment.getExternalStorageDirectory()
            val reportFile = File(root, "report.csv")
            // Copies in 4096-byte chunks. read returns how many bytes it filled, such as 1200 on a
            // short final chunk, and -1 once the stream ends.
            val data = ByteArray(4096)
            val inputStream: InputStream = body.byteStream()
            val out: OutputStream = FileOutputStream(reportFile)
            while (true) {
                val read = inputStream.read(data)
                if (read != -1)
                    out.write(data, 0, read)
                else {
                    // Closing the streams and posting the notification happen only on this
                    // end-of-stream path; an exception skips both and is only printed.
                    out.flush()
                    val absolutePath = reportFile.path
                    inputStream.close()
                    out.close()
                    // The fixed id 0 means each new report notification replaces the previous one.
                    createNotification(
                        0, absolutePath
                    )
                    break
                }
            }

        } catch (pException: FileNotFoundException) {
            pException.printStackTrace()
        } catch (exc: IOException) {
            exc.printStackTrace()
        }
    }

    private fun createNotification(notificationId: Int, path: String) {
        // Runs before every notification; registering the same channel id again does not add a
        // second channel.
        createNotificationChannel()
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_attach_file_black_24dp)
            .setContentTitle("Report")
            .setContentText("Your report downloaded in storage $path")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        with(NotificationManagerCompat.from(this)) {
            notify(notificationId, builder.build())
        }
    }

    /**
     * Declared after its first use, but as a property it is set when the object is built, before
     * any method can run.
     */
    private val CHANNEL_ID = "employee_notification_report"
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
