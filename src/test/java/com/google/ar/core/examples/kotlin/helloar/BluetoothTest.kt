package com.google.ar.core.examples.kotlin.helloar

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.ParcelUuid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BluetoothTest : AppTest() {
  private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter
  private val senderDevice by lazy { adapter.getRemoteDevice("00:11:22:33:44:01") }
  private val receiverDevice by lazy { adapter.getRemoteDevice("00:11:22:33:44:02") }
  private lateinit var server: BluetoothGattServer
  private var requests = 0

  @Before
  fun bluetoothOn() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_ADVERTISE)
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
  }

  private fun status(activity: BluetoothTrailActivity) =
    views(activity.window.decorView).filter { it is android.widget.TextView && it !is android.widget.Button }.map { (it as android.widget.TextView).text.toString() }.last()

  private fun receiver(): BluetoothTrailActivity {
    val activity = start(BluetoothTrailActivity::class.java, Intent().putExtra("mode", "receive"))
    server = activity.javaClass.getDeclaredField("server").apply { isAccessible = true }.get(activity) as BluetoothGattServer
    // The phone's Bluetooth stack reports the service added; then the app advertises it.
    receiving.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(BluetoothTrailActivity.SERVICE))
    idle()
    assertEquals(listOf(ParcelUuid(BluetoothTrailActivity.SERVICE)), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)
    return activity
  }

  private val receiving get() = shadowOf(server).gattServerCallback
  private val characteristic get() = server.getService(BluetoothTrailActivity.SERVICE).getCharacteristic(BluetoothTrailActivity.CHARACTERISTIC)

  /** A frame from the sender, as the receiving phone's GATT server gets it. */
  private fun frame(vararg bytes: ByteArray) =
    receiving.onCharacteristicWriteRequest(senderDevice, ++requests, characteristic, false, true, 0, bytes.reduce(ByteArray::plus))

  /** The radio between the two phones: the sender's writes and reads reach the receiver's server. */
  private inner class Air(private val phone: BluetoothGattCallback) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = phone.onConnectionStateChange(gatt, status, newState)
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = phone.onMtuChanged(gatt, mtu, status)
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = phone.onServicesDiscovered(gatt, status)
    override fun onCharacteristicWrite(gatt: BluetoothGatt, target: BluetoothGattCharacteristic, status: Int) {
      frame(shadowOf(gatt).latestWrittenBytes)
      phone.onCharacteristicWrite(gatt, target, status)
    }
    override fun onCharacteristicRead(gatt: BluetoothGatt, target: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
      receiving.onCharacteristicReadRequest(senderDevice, ++requests, 0, target)
      phone.onCharacteristicRead(gatt, target, shadowOf(server).responses.last(), status)
    }
  }

  /** Sends trail [id] from one phone to another (a second phone has its own data) that answers [answer]. */
  private fun send(id: String, answer: String, secondPhone: Boolean = true): Pair<BluetoothTrailActivity, BluetoothTrailActivity> {
    val sender = start(BluetoothTrailActivity::class.java, Intent().putExtra("mode", "send").putExtra("trailID", id))
    if (secondPhone) clearData()
    val receiver = receiver()
    assertEquals("Ready to receive. Keep this screen open.", status(receiver))
    click(sender, "Find nearby phones")
    val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
    scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(receiverDevice, null, -50, 0))
    idle()
    click(sender, "Bloodmark phone")
    val gatt = shadowOf(shadowOf(receiverDevice).bluetoothGatts.single())
    gatt.setGattCallback(Air(gatt.gattCallback))
    gatt.addDiscoverableService(server.getService(BluetoothTrailActivity.SERVICE))
    gatt.gattCallback.onConnectionStateChange(shadowOf(receiverDevice).bluetoothGatts.single(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    idle()
    assertEquals("Waiting for the other person to accept…", status(sender))
    clickDialog(answer)
    idle(1000)
    return sender to receiver
  }

  @Test
  fun aTrailGoesFromOnePhoneToAnotherThatAccepts() {
    val id = trail("Buck", 3)
    val (sender, receiver) = send(id, "Receive")
    assertEquals("Trail sent.", status(sender))
    assertEquals("Trail received. Open it in Trails.", status(receiver))
    assertEquals(3, repo.find(id)!!.getJSONArray("spots").length())
    assertTrue(screen(trails()).contains("Buck  ·  3 spots"))
  }

  @Test
  fun aDeclinedTrailIsNotSent() {
    val (sender, receiver) = send(trail("Buck", 1), "Decline")
    assertEquals("The other person declined the trail.", status(sender))
    assertEquals("Trail declined.", status(receiver))
    assertEquals(0, repo.all().length())
  }

  @Test
  fun aTrailAlreadyThereIsNotAddedAgain() {
    val (_, receiver) = send(trail("Buck", 1), "Receive", secondPhone = false)
    assertEquals("This trail is already on this phone.", status(receiver))
    assertEquals(1, repo.all().length())
  }

  @Test
  fun outOfOrderChunksAndWrongChecksumsFail() {
    val data = TrailRepository.get(app).run { export(trail("Buck", 2)) }
    clearData()
    val receiver = receiver()
    frame(byteArrayOf(1), BluetoothTrailActivity.be(data.size))
    clickDialog("Receive")
    frame(byteArrayOf(2), BluetoothTrailActivity.be(10), data.copyOfRange(10, 20))
    assertEquals("Transfer failed. Try again.", status(receiver))

    frame(byteArrayOf(1), BluetoothTrailActivity.be(data.size))
    clickDialog("Receive")
    frame(byteArrayOf(2), BluetoothTrailActivity.be(0), data)
    frame(byteArrayOf(3), BluetoothTrailActivity.be(BluetoothTrailActivity.checksum(data) + 1))
    assertEquals("Transfer failed. Try again.", status(receiver))
    assertEquals(0, repo.all().length())
  }
}
