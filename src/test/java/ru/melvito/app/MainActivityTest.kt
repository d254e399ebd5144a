/*
 * Drives MainActivity under Robolectric against RadioNode devices and checks the link mostly
 * through the text it prints, and otherwise through the node's received packets and GATT objects.
 * Each test sets nodePref, creates nodes, launches the activity and advances the main looper's
 * clock with idle. Only then does advertising, connecting and polling happen. Nodes advertise
 * every 500 ms and accept a connection 100 ms after it is asked for, so the waits are sized from
 * those two delays.
 */
package ru.melvito.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.RadioNode

/** Each job of the link, through MainActivity as Robolectric launches it and the stand-in node from stubs/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Each node call increments this, so addresses end in :01, :02 and so on and stay distinct
     * within one test.
     */
    private var addresses = 0

    /**
     * Bluetooth is switched on or off before setup, because setup runs onCreate and onResume, and
     * onResume starts the link. With it off, the first test sees state=off.
     */
    private fun launch(bluetoothOn: Boolean = true) = Robolectric.buildActivity(MainActivity::class.java).also {
        shadowOf(adapter).setEnabled(bluetoothOn)
        it.setup()
    }

    /**
     * commit writes synchronously, so the preference is stored before the activity is launched.
     */
    private fun choose(pref: String) =
        app.getSharedPreferences("melvito", Context.MODE_PRIVATE).edit().putString("nodePref", pref).commit()

    /**
     * startAdvertising only posts to the main looper, so scans see the node once the looper runs.
     */
    private fun node(name: String, rssi: Int = -50, advertisesService: Boolean = true, servesService: Boolean = true) =
        RadioNode(name, "AA:BB:CC:DD:EE:%02X".format(++addresses), rssi, advertisesService, servesService)
            .also { it.startAdvertising() }

    /**
     * Advances the paused main looper's clock and runs everything that falls due, including
     * advertisements and the node's delayed connection.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The first child of the content view is the TextView that MainActivity passes to
     * setContentView.
     */
    private fun screen(a: MainActivity) =
        (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

    private fun lines(a: MainActivity, start: String) = screen(a).lines().filter { it.startsWith(start) }

    private fun gatts(n: RadioNode) = shadowOf(n.device).bluetoothGatts

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** A node chosen by nodePref and linked to the launched app. */
    private fun connected(name: String = "810_a2f0"): Pair<MainActivity, RadioNode> {
        // The preference is the name part before '_': "810_a2f0" gives "810".
        choose(name.substringBefore('_'))
        val n = node(name)
        val a = launch().get()
        // 200 ms covers the first advertisement, the node's 100 ms accept delay and service
        // discovery.
        idle(200)
        assertTrue(screen(a), screen(a).contains("state=connected name=$name"))
        return a to n
    }

    @Test fun startsWithThemeAndIconAndShowsTheLinkState() {
        val a = launch().get()
        assertEquals("ru.melvito.app:style/Theme.Melvito", a.resources.getResourceName(R.style.Theme_Melvito))
        assertEquals(R.style.Theme_Melvito, a.packageManager.getActivityInfo(a.componentName, 0).themeResource)
        assertEquals(R.mipmap.ic_launcher, a.applicationInfo.icon)
        assertEquals(48, a.getDrawable(R.mipmap.ic_launcher)!!.intrinsicWidth)
        assertTrue(screen(a), screen(a).contains("state=scanning"))
        assertTrue(screen(launch(bluetoothOn = false).get()).contains("state=off"))
    }

    @Test fun connectsOnlyToTheChosenNodeAndPollsIt() {
        val other = node("abc_0001", rssi = -30)
        val (a, n) = connected("810_a2f0")
        assertEquals(listOf("connecting name=810_a2f0", "discovering name=810_a2f0", "connected name=810_a2f0"),
            lines(a, "ev=bleState").drop(1).map { it.substringAfter("state=") })
        assertTrue(n.notifying)
        assertTrue(gatts(other).isEmpty())
        n.queue(byteArrayOf(7))
        // No notify is sent, yet the packet arrives within 1600 ms, so the link reads FromRadio on
        // its own. Byte 7 prints as Bw== in Base64.
        idle(1600)
        assertEquals(listOf("ev=bleData data=Bw=="), lines(a, "ev=bleData"))
    }

    @Test fun listsNodesStrongestFirstForFiveSecondsThenConnects() {
        choose("810")
        val a = launch().get()
        a.link.startListScan()
        node("810_a2f0", rssi = -70)
        val near = node("811_b3c1", rssi = -60)
        node("mesh", rssi = -50)
        node("Phone", rssi = -40, advertisesService = false)
        // The final list must show -45 for near, so the list uses the newest RSSI. Phone
        // advertises no service and must not appear.
        idle(3000)
        near.rssi = -45
        idle(2100)
        val shown = screen(a).lines()
        val connecting = shown.indexOfFirst { it.contains("state=connecting") }
        // The list printed just before connecting is sorted by RSSI, strongest first. The link
        // still connects to 810, the weakest node, because it matches nodePref.
        assertEquals("ev=bleList list=[{name=811_b3c1, rssi=-45}, {name=mesh, rssi=-50}, {name=810_a2f0, rssi=-70}]",
            shown[connecting - 1])
        assertEquals("ev=bleState state=connecting name=810_a2f0", shown[connecting])
    }

    @Test fun connectToKeepsTheChoiceAndReleaseManualOnlyLists() {
        val first = node("810_a2f0", rssi = -40)
        node("811_b3c1")
        val started = launch()
        // This picks 811 although 810 is stronger and no preference was set.
        started.get().link.connectTo("811_b3c1")
        idle(1000)
        assertTrue(lines(started.get(), "ev=bleState state=connected").single().endsWith("811_b3c1"))
        // After a full teardown, the new activity connects to 811 again, so the choice outlives
        // the activity.
        started.pause().stop().destroy()
        val a = launch().get()
        idle(1000)
        assertTrue(lines(a, "ev=bleState state=connected").single().endsWith("811_b3c1"))
        assertTrue(gatts(first).isEmpty())
        a.link.releaseManual()
        assertTrue(screen(a).endsWith("state=disconnected\n"))
        val listed = lines(a, "ev=bleList").size
        idle(10_000)
        // Over 10 s the link keeps listing at least four more times and never connects again.
        assertTrue(screen(a), lines(a, "ev=bleList").size >= listed + 4)
        assertEquals(1, lines(a, "ev=bleState state=connecting").size)
        assertTrue(lines(a, "ev=bleList").last().contains("{name=810_a2f0, rssi=-40}, {name=811_b3c1, rssi=-50}"))
    }

    @Test fun sendsTheNewestQueuedPacketsOnConnectThenWritesAtOnce() {
        choose("810")
        val a = launch().get()
        // 70 packets are queued before any node exists. Only 6 through 69 arrive, the newest 64
        // (70 - 64 = 6).
        for (i in 0 until 70) a.link.send(byteArrayOf(i.toByte()))
        val n = node("810_a2f0")
        idle(200)
        assertEquals((6 until 70).toList(), n.received.map { it[0].toInt() })
        // Once connected, a send is written and reported as bleTx at once, with no idle.
        a.link.send(ByteArray(5) { 9 })
        assertTrue(screen(a).contains("ev=bleTx n=5"))
        assertTrue(n.received.last().contentEquals(ByteArray(5) { 9 }))
    }

    @Test fun readsFromRadioUntilEmptyOnNotifyAndAfterEachWrite() {
        val (a, n) = connected()
        val packets = listOf(byteArrayOf(1), byteArrayOf(2, 2), byteArrayOf(3, 3, 3))
        packets.forEach(n::queue)
        // One notify makes the link read FromRadio until the node answers with an empty value, so
        // all three packets arrive in order.
        n.notifyFromNum()
        assertEquals(packets.map { "ev=bleData data=" + b64(it) }, lines(a, "ev=bleData"))
        // The node echoes each write into its outgoing packets. The link reads the echo back right
        // after the write, which leaves outgoing empty.
        a.link.send(byteArrayOf(4, 5))
        assertEquals("ev=bleData data=" + b64(byteArrayOf(4, 5)), lines(a, "ev=bleData").last())
        assertTrue(n.outgoing.isEmpty())
    }

    @Test fun reconnectsAfterADropAndRemovesABrokenBond() {
        val (a, n) = connected()
        // After a drop with status 8, a second GATT connection is up within 700 ms.
        n.drop(8)
        assertTrue(screen(a).endsWith("state=disconnected\n"))
        idle(700)
        assertEquals(2, gatts(n).size)
        assertEquals(2, lines(a, "ev=bleState state=connected").size)
        shadowOf(n.device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(n.device).setCreatedBond(true)
        // Two drops with status 137, 550 ms apart, while bonded, end in pairingBroken and remove
        // the bond.
        n.drop(137)
        idle(550)
        n.drop(137)
        assertTrue(screen(a).contains("state=pairingBroken name=810_a2f0"))
        assertEquals(BluetoothDevice.BOND_NONE, n.device.bondState)
    }

    @Test fun reportsNoServiceWriteErrorFailedScanAndReleasesAStuckOperation() {
        choose("812")
        // This node serves only Device Information, so discovery ends in noService.
        node("812_c4d2", servesService = false)
        val bare = launch().get()
        idle(200)
        assertTrue(screen(bare).contains("state=noService"))

        val (a, n) = connected()
        n.writeStatus = BluetoothGatt.GATT_FAILURE
        a.link.send(byteArrayOf(1))
        assertTrue(screen(a).contains("state=writeError name=gatt ${BluetoothGatt.GATT_FAILURE}"))
        n.writeStatus = BluetoothGatt.GATT_SUCCESS
        // With no answers, write 2 gets no callback and 3 waits. After 3000 ms the link gives up
        // on 2 and writes 3.
        n.answers = false
        a.link.send(byteArrayOf(2))
        a.link.send(byteArrayOf(3))
        assertEquals(listOf(2), n.received.map { it[0].toInt() })
        idle(3000)
        assertEquals(listOf(2, 3), n.received.map { it[0].toInt() })

        choose("999")
        val scanning = launch().get()
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanFailed(2) }
        assertTrue(screen(scanning).contains("state=failed name=scan err 2"))
        // The scan is retried between 3.9 s and 4.1 s after the failure.
        idle(3900)
        assertEquals(1, lines(scanning, "ev=bleState state=scanning").size)
        idle(200)
        assertEquals(2, lines(scanning, "ev=bleState state=scanning").size)
    }

    @Test fun stopClosesTheLinkAndTheScan() {
        val scanning = launch()
        // Destroying the activity unregisters every scan callback.
        scanning.pause().stop().destroy()
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        val (a, n) = connected()
        val link = gatts(n).single()
        a.link.stop()
        assertTrue(shadowOf(link).isClosed)
        // Once closed, the GATT hears nothing from the drop, and the count of 1 shows that no new
        // connection was made.
        n.drop(8)
        idle(1000)
        assertEquals(1, gatts(n).size)
        assertFalse(screen(a).contains("disconnected"))
    }
}
