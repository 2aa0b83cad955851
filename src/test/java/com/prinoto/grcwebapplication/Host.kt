/*
 * Helpers shared by the launch run and the tests. They read the test application, set whether the
 * active network reports internet, and start an activity through Android's lifecycle steps.
 * awaitServerCheck then drains MainActivity's background server check, so it only works on an
 * activity that has been launched.
 */
package com.prinoto.grcwebapplication

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.ExecutorService

// The Android host's part that Robolectric leaves to its caller, shared by the start and the tests.

fun app() = RuntimeEnvironment.getApplication()

/** Robolectric's active network has no internet capability until it is given one. */
fun setOnline(online: Boolean) {
    val cm = app().getSystemService(ConnectivityManager::class.java)
    // A new capabilities object starts without internet, so passing false clears any earlier
    // online state instead of keeping it.
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Starts an activity as Android does: one that finishes in onCreate goes no further. */
fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app(), cls)): ActivityController<T> {
    val controller = Robolectric.buildActivity(cls, intent).create()
    // An activity that finished in onCreate, such as MainActivity handing off to setup, is not
    // started or resumed.
    if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
    return controller
}

/** Lets MainActivity's server checks finish and runs what they hand back to the main thread. */
fun awaitServerCheck(activity: MainActivity) {
    // io is private, so it is read by reflection. Each round waits for an empty task on io and
    // then idles the main looper so posted results run. Three rounds allow for work that passes
    // between io and the main thread more than once.
    val io = MainActivity::class.java.getDeclaredField("io").apply { isAccessible = true }
    repeat(3) {
        (io.get(activity) as ExecutorService).submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
