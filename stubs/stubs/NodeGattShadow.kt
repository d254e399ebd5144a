package stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt
import ru.melvito.app.BleLink

/**
 * Part of the stand-in for the radio node: Robolectric's BluetoothGatt shadow, whose ToRadio writes, FromRadio reads
 * and CCCD writes go to the RadioNode that holds the link. Registered in robolectric.properties.
 */
@Implements(BluetoothGatt::class)
class NodeGattShadow : ShadowBluetoothGatt() {

    @RealObject private lateinit var real: BluetoothGatt
    internal var node: RadioNode? = null

    private fun served() = node?.takeIf { it.link == real && isConnected && !isClosed }

    /**
     * Android delivers these callbacks later on a binder thread and refuses a second pending
     * operation. Here they run inside the call, and no such operation is refused.
     */
    @Implementation
    override fun readCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        val n = served() ?: return false
        if (c.properties and BluetoothGattCharacteristic.PROPERTY_READ == 0) return false
        if (n.answers) gattCallback.onCharacteristicRead(real, c, n.read(), BluetoothGatt.GATT_SUCCESS)
        return true
    }

    @Implementation
    override fun writeCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        val n = served() ?: return false
        if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0) return false
        val status = n.write(c.value)
        if (n.answers) gattCallback.onCharacteristicWrite(real, c, status)
        return true
    }

    @Implementation
    override fun writeDescriptor(d: BluetoothGattDescriptor): Boolean {
        val n = served() ?: return false
        n.notifying = d.uuid == BleLink.CCCD && d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        gattCallback.onDescriptorWrite(real, d, BluetoothGatt.GATT_SUCCESS)
        return true
    }
}
