// Stand-in for the Bluetooth LE device's side of a GATT link: a Robolectric shadow of BluetoothGatt
// that hands each characteristic write to the SimulatedDevice and, as Android does, reports MTU
// changes, writes and disconnects through the app's callback later on the main looper. Discovery,
// notification and descriptor writes stay with Robolectric's own ShadowBluetoothGatt.
package simulator

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class SimulatedGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt
    internal var device: SimulatedDevice? = null
    internal var linkUp = false

    private fun later(millis: Long = 0, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(block, millis)
    }

    internal fun connectionChanged(status: Int, newState: Int) {
        linkUp = newState == BluetoothProfile.STATE_CONNECTED
        if (!linkUp) device?.linkEnded(this)
        gattCallback.onConnectionStateChange(gatt, status, newState)
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        val device = device ?: return false
        if (!linkUp) return false
        device.mtu = minOf(mtu, SimulatedDevice.MAX_MTU)
        later { gattCallback.onMtuChanged(gatt, device.mtu, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Suppress("DEPRECATION")
    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val device = device ?: return false
        if (!linkUp) return false
        val bytes = characteristic.value.copyOf()
        later {
            gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
            device.receive(bytes)
        }
        return true
    }

    @Implementation
    override fun disconnect() {
        if (!linkUp) return
        linkUp = false
        later(device?.disconnectMillis ?: 0) { connectionChanged(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }
    }

    @Implementation
    override fun close() {
        super.close()
        linkUp = false
        device?.linkEnded(this)
    }

    @Suppress("DEPRECATION")
    internal fun indicate(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        later {
            if (linkUp) {
                characteristic.value = bytes
                gattCallback.onCharacteristicChanged(gatt, characteristic, bytes)
            }
        }
    }
}
