package stubs

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.melvito.app.MainActivity

/**
 * The start command (README): runs the app on Robolectric, its host here. It switches Bluetooth on, lets the stand-in
 * nodes of -Dnodes (name or name:rssi, comma-separated) advertise, presets -DnodePref as an earlier run would have left
 * it, launches MainActivity, lets -Dseconds of the app's clock pass and prints the activity's screen. It calls no
 * BleLink method. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        System.getProperty("nodePref")?.let {
            app.getSharedPreferences("melvito", Context.MODE_PRIVATE).edit().putString("nodePref", it).commit()
        }
        (System.getProperty("nodes") ?: "810_a2f0").split(",").forEachIndexed { i, spec ->
            val (name, rssi) = spec.split(":") + "${-50 - 5 * i}"
            RadioNode(name, "AA:BB:CC:DD:EE:%02X".format(i), rssi.toInt()).startAdvertising()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((System.getProperty("seconds") ?: "6").toLong()))
        println((activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text)
    }
}
