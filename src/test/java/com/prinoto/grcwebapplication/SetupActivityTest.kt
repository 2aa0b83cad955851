/*
 * Robolectric tests of the setup screen that takes the kiosk server address. They type into the
 * address field, press Save or Cancel, and check what SetupActivity's own helpers stored. They
 * also check which activity was started next and whether setup finished. Save accepts only an http
 * address that has a host. Cancel leaves setup only when an address was already saved.
 */
package com.prinoto.grcwebapplication

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {

    /**
     * These are the same steps the launch run takes: fill the address field, then click Save.
     */
    private fun save(activity: SetupActivity, input: String) {
        activity.findViewById<EditText>(R.id.urlInput).setText(input)
        activity.findViewById<Button>(R.id.saveBtn).performClick()
    }

    @Test
    fun saveStoresTrimmedAddressAndOpensKioskWithForceReload() {
        val activity = launch(SetupActivity::class.java).get()
        save(activity, "  http://127.0.0.1:8000/ ")

        // Both the surrounding spaces and the trailing slash are removed from the stored address.
        assertEquals("http://127.0.0.1:8000", SetupActivity.loadBaseUrl(activity))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The force-reload flag makes a running kiosk reload even if the address is unchanged.
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_FORCE_RELOAD, false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveRefusesBlankNonHttpAndHostlessInput() {
        val activity = launch(SetupActivity::class.java).get()
        val error = activity.findViewById<TextView>(R.id.errorText)
        for ((input, message) in listOf(
            " " to "http:// 로 시작하는",
            "https://127.0.0.1" to "http:// 로 시작하는",
            "http:///x" to "호스트가 포함된"
        )) {
            save(activity, input)
            assertEquals(View.VISIBLE, error.visibility)
            assertTrue(input, error.text.startsWith(message))
        }
        // After the three refusals nothing has been stored or started, and setup stays open.
        assertNull(SetupActivity.loadBaseUrl(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun cancelReturnsToKioskOnlyWhenAnAddressIsSaved() {
        val unsaved = launch(SetupActivity::class.java).get()
        // With no address saved, Cancel stays on setup.
        unsaved.findViewById<Button>(R.id.cancelBtn).performClick()
        assertNull(shadowOf(unsaved).nextStartedActivity)
        assertFalse(unsaved.isFinishing)

        SetupActivity.saveBaseUrl(app(), "http://127.0.0.1:8000")
        val saved = launch(SetupActivity::class.java).get()
        // A saved address is prefilled when setup opens.
        assertEquals("http://127.0.0.1:8000", saved.findViewById<EditText>(R.id.urlInput).text.toString())
        saved.findViewById<Button>(R.id.cancelBtn).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(saved).nextStartedActivity.component?.className)
        assertTrue(saved.isFinishing)
    }
}
