/*
 * Runs the app end to end as a single Robolectric test. It follows the chain of activity starts
 * from the launcher intent and fills the setup screen with the kiosk.url system property. It then
 * prints whichever screen is still open. The loop ends when an activity starts nothing further.
 */
package com.prinoto.grcwebapplication

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric stands in for the Android host. Launches MainActivity as the
 * launcher does on an online device, starts each activity the app asks for, types -Dkiosk.url
 * into the setup screen and presses Save, lets the server check finish, then prints what shows.
 */
@RunWith(RobolectricTestRunner::class)
class KioskLaunch {
    @Test
    fun start() {
        setOnline(true)
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app(), MainActivity::class.java)
        var shown: Activity? = null
        while (intent != null) {
            // The component's class is launched with the same intent, so extras such as the
            // force-reload flag reach it.
            val activity = launch(Class.forName(intent.component!!.className) as Class<out Activity>, intent).get()
            if (activity is SetupActivity) {
                // An unset kiosk.url becomes an empty address, which Save refuses, so the run then
                // ends on SetupActivity with its error text showing.
                activity.findViewById<EditText>(R.id.urlInput).setText(System.getProperty("kiosk.url").orEmpty())
                activity.findViewById<Button>(R.id.saveBtn).performClick()
            }
            if (activity is MainActivity && !activity.isFinishing) awaitServerCheck(activity)
            // Only an activity that is still open counts as shown. An activity that finishes after
            // handing off, like MainActivity redirecting to setup, does not replace the later
            // screen.
            if (!activity.isFinishing) shown = activity
            intent = shadowOf(activity).nextStartedActivity
        }
        println(describe(shown))
    }

    /**
     * For MainActivity this reports the overlay text when the overlay is visible, otherwise the
     * WebView's last loaded URL. For setup it reports the typed address and the message.
     */
    private fun describe(activity: Activity?): String = when (activity) {
        is MainActivity -> {
            val overlay = activity.findViewById<View>(R.id.offlineOverlay)
            if (overlay.visibility == View.VISIBLE) {
                "MainActivity shows the offline overlay: " + activity.findViewById<TextView>(R.id.offlineText).text
            } else {
                "MainActivity's WebView loaded " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
            }
        }
        is SetupActivity -> "SetupActivity shows address '" + activity.findViewById<EditText>(R.id.urlInput).text +
            "', message: " + activity.findViewById<TextView>(R.id.errorText).text
        else -> "no screen shows"
    }
}
