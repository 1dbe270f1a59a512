package com.norderix.employeetracking

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.StubBackend
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.norderix.employeetracking.utils.TokenPreference
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The stand-in backend, one for the whole run, and what the tests need to drive the screens. */
object TestSupport {
    const val OWNER_MOBILE = "9000000000"
    const val OWNER_PASSWORD = "owner"
    private var mobiles = 9100000000L
    private val http = OkHttpClient()

    val backend: StubBackend by lazy {
        StubBackend(0, OWNER_MOBILE, OWNER_PASSWORD).also { System.setProperty("backend.url", it.url()) }
    }

    fun newMobile(): String = (mobiles++).toString()

    /** Calls the backend directly; form fields make it a POST unless a method is given. */
    fun call(path: String, token: String? = null, form: Map<String, String>? = null, method: String? = null): JsonElement? {
        val builder = Request.Builder().url(backend.url() + path)
        if (token != null) builder.header("X-API-KEY", token)
        val body = form?.let { FormBody.Builder().apply { it.forEach { (k, v) -> add(k, v) } }.build() }
        builder.method(method ?: if (body != null) "POST" else "GET", body)
        http.newCall(builder.build()).execute().use { return Gson().fromJson(it.body()!!.string(), JsonElement::class.java) }
    }

    fun signIn(mobile: String, password: String, device: String = ""): String =
        call("auth", form = mapOf("mobileNumber" to mobile, "password" to password, "force" to device))!!
            .asJsonObject["token"].asString

    fun ownerToken() = signIn(OWNER_MOBILE, OWNER_PASSWORD)

    /** Adds an account through the owner and returns its id. */
    fun addAccount(mobile: String, name: String, role: String = "1", password: String = "secret"): String {
        val owner = ownerToken()
        call("api/employee", owner, mapOf("mobile" to mobile, "pass" to password, "name" to name, "role" to role))
        return call("api/employee", owner)!!.asJsonArray.first { it.asJsonObject["mobileNumber"].asString == mobile }
            .asJsonObject["idUser"].asString
    }

    /** Saves a session as a sign-in in the app does. */
    fun saveSession(context: android.content.Context, token: String, id: String, role: String) =
        TokenPreference.addData(token, id, role, "", context)

    fun ownerSession(context: android.content.Context) = saveSession(context, ownerToken(), "1", "2")

    /** Runs the main looper until the condition holds, so that replies from the backend arrive. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** A row of a list, laid out first as a screen would. */
    fun rowView(list: RecyclerView, position: Int): View {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun tapRow(list: RecyclerView, position: Int) {
        rowView(list, position).performClick()
    }

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Runs the clock until the snackbar on screen has gone. Material's snackbar manager outlives a test,
     * queues a new snackbar behind the current one and holds it only weakly, so a collection could drop it.
     */
    fun outlastSnackbar() = advance(4000)

    fun alert(): AlertDialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing } as AlertDialog?

    fun alertMessage(): String? = alert()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun answer(button: Int) {
        alert()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun progressShowing(): Boolean = ShadowDialog.getShownDialogs().any { it !is AlertDialog && it.isShowing }

    /** The text of the newest snackbar on the screen. */
    fun snackbar(activity: Activity): String? = snackbarIn(activity.window.decorView)

    private fun snackbarIn(view: View): String? = when {
        view.id == com.google.android.material.R.id.snackbar_text -> (view as TextView).text.toString()
        view is ViewGroup -> (view.childCount - 1 downTo 0).firstNotNullOfOrNull { snackbarIn(view.getChildAt(it)) }
        else -> null
    }

    /** Waits for the snackbar to say the expected text, and fails with what it says instead. */
    fun awaitSnackbar(activity: Activity, expected: String) {
        try {
            waitFor { snackbar(activity) == expected }
        } catch (timeout: IllegalStateException) {
            org.junit.Assert.assertEquals(expected, snackbar(activity))
        }
    }
}
