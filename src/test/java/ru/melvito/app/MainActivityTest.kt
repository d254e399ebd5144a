package ru.melvito.app

import android.bluetooth.BluetoothManager
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(bluetoothOn: Boolean): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(bluetoothOn)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun screen(a: MainActivity) =
        (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

    @Test fun startsWithThemeAndIconAndShowsTheLinkState() {
        val a = launch(bluetoothOn = true)
        assertEquals("ru.melvito.app:style/Theme.Melvito", a.resources.getResourceName(R.style.Theme_Melvito))
        assertEquals(R.style.Theme_Melvito, a.packageManager.getActivityInfo(a.componentName, 0).themeResource)
        assertEquals(R.mipmap.ic_launcher, a.applicationInfo.icon)
        assertEquals(48, a.getDrawable(R.mipmap.ic_launcher)!!.intrinsicWidth)
        assertTrue(screen(a), screen(a).contains("state=scanning"))
        assertTrue(screen(launch(bluetoothOn = false)).contains("state=off"))
    }
}
