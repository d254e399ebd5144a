package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import ru.melvito.app.BleLink

/**
 * Stand-in for the radio node, a BLE device that does not run here, carried by Robolectric's Bluetooth shadows.
 * It advertises to the app's scans, accepts the GATT link and serves the node service: ToRadio (write), FromRadio
 * (read, the next outgoing packet or empty) and FromNum (notify, with its CCCD). It answers each ToRadio write by
 * putting the same bytes into its outgoing packets (an echo). A node without the service serves Device Information.
 */
class RadioNode(
    val name: String,
    val address: String,
    var rssi: Int = -50,
    private val advertisesService: Boolean = true,
    private val servesService: Boolean = true,
) {
    /** ToRadio writes, as received. */
    val received = mutableListOf<ByteArray>()
    /** Packets waiting to be read from FromRadio. */
    val outgoing = ArrayDeque<ByteArray>()
    /** The status that the node answers ToRadio writes with. */
    var writeStatus = BluetoothGatt.GATT_SUCCESS
    /** A stuck node (false) takes reads and writes but answers none. */
    var answers = true
    /** Whether the app switched FromNum notifications on through the CCCD. */
    var notifying = false
        internal set
    /** The GATT link that the node serves, pending or up. */
    var link: BluetoothGatt? = null
        private set

    private val main = Handler(Looper.getMainLooper())
    private val adapter = (RuntimeEnvironment.getApplication()
        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val service = BluetoothGattService(
        if (servesService) BleLink.SVC else DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val fromNum = BluetoothGattCharacteristic(BleLink.FROMNUM, PROPERTY_NOTIFY, PERMISSION_READ)

    init {
        if (servesService) {
            service.addCharacteristic(BluetoothGattCharacteristic(BleLink.TORADIO, PROPERTY_WRITE, PERMISSION_WRITE))
            service.addCharacteristic(BluetoothGattCharacteristic(BleLink.FROMRADIO, PROPERTY_READ, PERMISSION_READ))
            fromNum.addDescriptor(BluetoothGattDescriptor(BleLink.CCCD, PERMISSION_READ or PERMISSION_WRITE))
            service.addCharacteristic(fromNum)
        }
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { g -> accept(g) }
    }

    /** One advertisement: a scan result to each scan callback that the app registered. */
    fun advertise() {
        val record = ScanRecord.parseFromBytes(advertisingData())
        val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
        for (cb in shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
    }

    /** Advertises now and then every 500 ms of the app's clock. */
    fun startAdvertising() {
        main.post(object : Runnable {
            override fun run() { advertise(); main.postDelayed(this, 500L) }
        })
    }

    /** Puts a packet of the node's own into its outgoing packets. */
    fun queue(packet: ByteArray) { outgoing.add(packet) }

    /** Tells the app through FromNum that packets wait, if it switched notifications on. */
    fun notifyFromNum() {
        val g = link ?: return
        if (notifying && gattOf(g).isConnected)
            gattOf(g).gattCallback.onCharacteristicChanged(g, fromNum, byteArrayOf(outgoing.size.toByte()))
    }

    /** Drops the link, pending or up, with the given status; a closed client hears nothing. */
    fun drop(status: Int) {
        val g = link ?: return
        link = null
        notifying = false
        if (!gattOf(g).isClosed)
            gattOf(g).gattCallback.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun accept(g: BluetoothGatt) {
        val s = gattOf(g)
        s.node = this
        s.addDiscoverableService(service)
        s.allowCharacteristicNotification(fromNum)
        link = g
        notifying = false
        // The link comes up a moment later, as a real connection does.
        main.postDelayed({ if (link == g && !s.isClosed) s.notifyConnection(address) }, 100L)
    }

    internal fun read(): ByteArray = outgoing.removeFirstOrNull() ?: ByteArray(0)

    internal fun write(bytes: ByteArray): Int {
        if (writeStatus != BluetoothGatt.GATT_SUCCESS) return writeStatus
        received.add(bytes.copyOf())
        outgoing.add(bytes.copyOf())
        return BluetoothGatt.GATT_SUCCESS
    }

    /** Flags, the 128-bit service UUID when advertised, and the complete local name. */
    private fun advertisingData(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 0x01, 0x06))
        if (advertisesService) {
            out.write(byteArrayOf(17, 0x07))
            out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(BleLink.SVC.leastSignificantBits).putLong(BleLink.SVC.mostSignificantBits).array())
        }
        val nameBytes = name.toByteArray()
        out.write(byteArrayOf((nameBytes.size + 1).toByte(), 0x09))
        out.write(nameBytes)
        return out.toByteArray()
    }

    private fun gattOf(g: BluetoothGatt) = Shadow.extract<NodeGattShadow>(g)

    companion object {
        val DEVICE_INFORMATION: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
    }
}
