/*
 * Moves one exported trail between two phones over Bluetooth Low Energy. The receiving phone runs
 * a GATT server and advertises its service, while the sending phone scans for it and writes frames
 * to a single characteristic. The sender writes a size frame, then reads the same characteristic
 * again and again until the receiver's user accepts or declines in a dialog. After acceptance it
 * writes chunks in order, then a CRC-32 frame. Each write is acknowledged in onCharacteristicWrite
 * before the next step, so stage and sent drive the sender. On the receiver, receiveDevice,
 * expected, receiveBuffer and consent hold one session at a time, and the trail is imported only
 * when both size and checksum match.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.CRC32
import kotlin.math.max
import kotlin.math.min

class BluetoothTrailActivity : Activity() {
    /**
     * The same activity plays either role, so the scanner and GATT client fields are used only
     * when sending and the advertiser and server fields only when receiving.
     */
    private lateinit var manager: BluetoothManager; private lateinit var repo: TrailRepository; private lateinit var root: LinearLayout; private lateinit var status: TextView
    private var pending: (() -> Unit)? = null; private var scanner: BluetoothLeScanner? = null; private var advertiser: BluetoothLeAdvertiser? = null; private var gatt: BluetoothGatt? = null; private var server: BluetoothGattServer? = null; private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * On the sender, stage is 0 after the size frame, 1 while chunks are written and 2 once the
     * checksum frame is written, and sent is the offset of the next unsent byte. On the receiver,
     * expected and receiveBuffer belong to whichever device is in receiveDevice.
     */
    private var sender = false; private var data = ByteArray(0); private var sent = 0; private var expected = 0; private var stage = 0; private var receiveDevice: BluetoothDevice? = null; private var receiveBuffer = ByteArrayOutputStream()
    @Volatile private var consent = 0; private var finished = false; private var mtu = 23; private val found = mutableSetOf<String>(); private val handler = Handler(Looper.getMainLooper()); private val timeout = Runnable { if (!finished) { message("Bluetooth timed out. Try again."); stopTransfer() } }

    /**
     * Only the extra value "send" selects the sending role; any other value or a missing extra
     * means receiving.
     */
    override fun onCreate(state: Bundle?) { super.onCreate(state); repo = TrailRepository.get(this); manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager; sender = intent.getStringExtra("mode") == "send"
        // The same 1 to 1,000,000 byte range is enforced by the receiver's size frame, so an
        // export outside it closes the screen before any Bluetooth work starts.
        if (sender) try { data = repo.export(intent.getStringExtra("trailID") ?: error("Missing trail")); require(data.size in 1..1_000_000) } catch (_: Exception) { finish(); return }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32); setBackgroundColor(Color.rgb(8,27,19)) }
        root.addView(label(this, if (sender) "Send a trail" else "Receive a trail", 25f)); if (sender) { root.addView(label(this, "Ask the other person to open Receive via Bluetooth.")); root.addView(Button(this).apply { text = "Find nearby phones"; isAllCaps = false; setOnClickListener { withPermission(::scan) } }) } else root.addView(label(this, "Keep this screen open while the other person finds your phone."))
        // The Done button is added last, and scan results are later inserted just before it. A
        // receiver starts at once, while a sender waits for the Find button.
        status = label(this, if (sender) "" else "Starting Bluetooth…"); root.addView(status); root.addView(Button(this).apply { text = "Done"; isAllCaps = false; setOnClickListener { finish() } }); setContentView(root); if (!sender) withPermission(::receive) }

    private fun label(activity: Activity, value: String, size: Float = 16f) = TextView(activity).apply { text = value; textSize = size; setTextColor(Color.WHITE); setPadding(0,12,0,12) }
    /**
     * Bluetooth callbacks arrive off the main thread, so status updates are always posted to the
     * UI thread.
     */
    private fun message(value: String) = runOnUiThread { status.text = value }
    /**
     * API 31 and later need the three runtime Bluetooth permissions, while older versions need
     * fine location to scan. Only one deferred action is kept, and a second request replaces it.
     */
    private fun withPermission(action: () -> Unit) { val permissions = if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION); val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }; if (missing.isEmpty()) action() else { pending = action; requestPermissions(missing.toTypedArray(), 42) } }
    /**
     * The pending action is cleared before it runs so it fires at most once. An empty result
     * array, as from a cancelled request, counts as a denial.
     */
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) { super.onRequestPermissionsResult(code, permissions, results); if (code == 42) { val action = pending; pending = null; if (results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }) action?.invoke() else message("Bluetooth permission is needed.") } }
    /**
     * Returns null both when the device has no adapter and when Bluetooth is off, after telling
     * the user.
     */
    private fun adapter(): BluetoothAdapter? { val adapter = manager.adapter; if (adapter?.isEnabled == true) return adapter; message("Turn on Bluetooth and try again."); return null }

    private fun receive() { val adapter = adapter() ?: return; if (!adapter.isMultipleAdvertisementSupported) { message("This phone cannot receive trails over Bluetooth."); return }; advertiser = adapter.bluetoothLeAdvertiser ?: run { message("Bluetooth receiving is unavailable."); return }; server = manager.openGattServer(this, serverCallback) ?: run { message("Could not start Bluetooth receiving."); return }
        // The characteristic is readable for the consent byte and writable for frames, and both
        // permissions require an encrypted link. Advertising waits for onServiceAdded because
        // addService completes asynchronously.
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY); service.addCharacteristic(BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED or BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED)); if (server?.addService(service) != true) message("Could not start Bluetooth receiving.") }
    private val serverCallback = object : BluetoothGattServerCallback() {
        // Advertises only the service UUID, which is what the sender's scan filter matches, and
        // leaves out the device name.
        override fun onServiceAdded(status: Int, service: BluetoothGattService) { if (status != GATT_SUCCESS) { message("Could not start Bluetooth receiving."); return }; advertiser?.startAdvertising(AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).build(), AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE)).setIncludeDeviceName(false).build(), advertiseCallback) }
        // Only a disconnect from the current sender clears the session, so other connections
        // dropping leave a transfer in progress untouched.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) { if (newState == BluetoothProfile.STATE_DISCONNECTED && receiveDevice == device) { receiveDevice = null; expected = 0; receiveBuffer.reset(); if (!finished) message("Bluetooth disconnected. Try again.") } }
        // The sender polls this value: 0 = undecided, 1 = accepted, 2 = declined.
        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) { if (characteristic.uuid == CHARACTERISTIC && device == receiveDevice && offset == 0) { val response = consent; server?.sendResponse(device, requestId, GATT_SUCCESS, 0, byteArrayOf(response.toByte())); if (response == 2) { receiveDevice = null; expected = 0; receiveBuffer.reset() } } else server?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null) }
        // Frames: 1 = total size, 2 = chunk at an offset, 3 = checksum of the whole trail.
        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, prepared: Boolean, response: Boolean, offset: Int, payload: ByteArray) { var result = GATT_SUCCESS; try { require(characteristic.uuid == CHARACTERISTIC && !prepared && offset == 0 && payload.isNotEmpty()); when (payload[0].toLong()) {
            // receiveDevice must be null, so a second sender is refused while a session is open.
            // consent is reset to 0 so the sender's reads see "undecided" until the dialog is
            // answered, and cancelling the dialog counts as declining.
            1L -> { require(payload.size == 5 && receiveDevice == null); val size = number(payload, 1).toInt(); require(size in 1..1_000_000); expected = size; receiveDevice = device; receiveBuffer.reset(); consent = 0; message("A nearby phone wants to send a trail."); runOnUiThread { AlertDialog.Builder(this@BluetoothTrailActivity).setTitle("Receive a Bloodmark trail?").setMessage("A nearby phone wants to send you a trail.").setPositiveButton("Receive") { _, _ -> consent = 1; message("Waiting for the trail…") }.setNegativeButton("Decline") { _, _ -> consent = 2; message("Trail declined.") }.setOnCancelListener { consent = 2; message("Trail declined.") }.show() } }
            // The offset must equal the bytes already buffered, so chunks are accepted only in
            // order, with no gap or repeat, and never beyond the announced size. For example,
            // after 177 bytes the next chunk must carry offset 177.
            2L -> { require(receiveDevice == device && consent == 1 && payload.size > 5 && number(payload, 1) == receiveBuffer.size().toLong() && receiveBuffer.size() + payload.size - 5 <= expected); receiveBuffer.write(payload, 5, payload.size - 5); message("Receiving trail… ${receiveBuffer.size() * 100 / expected}%") }
            // The CRC-32 of the buffered bytes must equal the frame's value before anything is
            // imported. An import count of 0 means the trail already existed. finished stops later
            // disconnects from showing an error.
            3L -> { require(receiveDevice == device && consent == 1 && payload.size == 5 && receiveBuffer.size() == expected); val array = receiveBuffer.toByteArray(); require(number(payload, 1) == checksum(array)); val imported = repo.import(array); finished = true; message(if (imported > 0) "Trail received. Open it in Trails." else "This trail is already on this phone."); advertiser?.stopAdvertising(advertiseCallback) }
            else -> error("Invalid frame")
        } } catch (_: Exception) { if (payload.firstOrNull()?.toInt() != 1) { receiveDevice = null; expected = 0; receiveBuffer.reset() }; message("Transfer failed. Try again."); result = BluetoothGatt.GATT_FAILURE }; if (response) server?.sendResponse(device, requestId, result, 0, null) }
    }
    private val advertiseCallback = object : AdvertiseCallback() { override fun onStartSuccess(settings: AdvertiseSettings) = message("Ready to receive. Keep this screen open."); override fun onStartFailure(error: Int) = message("Could not start Bluetooth receiving.") }

    /**
     * found is cleared so a fresh scan lists every phone again, and any earlier timeout is
     * replaced by a new 60-second one.
     */
    private fun scan() { val adapter = adapter() ?: return; scanner = adapter.bluetoothLeScanner ?: run { message("Bluetooth scanning is unavailable."); return }; found.clear(); message("Looking for a receiving phone…"); scanner?.startScan(listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback); handler.removeCallbacks(timeout); handler.postDelayed(timeout, 60_000) }
    /**
     * found skips repeat results from the same address. Tapping a phone stops the scan and extends
     * the timeout to 90 seconds to cover consent and transfer. It then connects directly over LE
     * rather than waiting to auto-connect.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() { override fun onScanResult(type: Int, result: ScanResult) { val device = result.device; if (!found.add(device.address)) return; runOnUiThread { status.text = "Select the receiving phone."; root.addView(Button(this@BluetoothTrailActivity).apply { text = result.scanRecord?.deviceName ?: device.name ?: "Bloodmark phone"; isAllCaps = false; setOnClickListener { scanner?.stopScan(scanCallback); this@BluetoothTrailActivity.handler.removeCallbacks(timeout); this@BluetoothTrailActivity.handler.postDelayed(timeout, 90_000); message("Connecting…"); gatt = device.connectGatt(this@BluetoothTrailActivity, false, gattCallback, BluetoothDevice.TRANSPORT_LE) } }, root.childCount - 1) } }
        override fun onScanFailed(error: Int) = message("Could not scan for nearby phones.") }

    private val gattCallback = object : BluetoothGattCallback() {
        // Any error or disconnect closes this client. On connect it asks for a 185-byte MTU, and
        // if that request cannot be issued it goes straight to service discovery with the default
        // MTU.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) { if (status != GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) { if (!finished) message("Bluetooth disconnected. Try again."); gatt.close(); return }; if (newState == BluetoothProfile.STATE_CONNECTED && !gatt.requestMtu(185)) gatt.discoverServices() }
        // A failed negotiation keeps the previous mtu, and discovery continues either way.
        override fun onMtuChanged(gatt: BluetoothGatt, negotiatedMtu: Int, status: Int) { if (status == GATT_SUCCESS) mtu = negotiatedMtu; gatt.discoverServices() }
        // Resets the sender's progress and writes the size frame: byte 1 followed by the length as
        // 4 big-endian bytes.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) { val target = gatt.getService(SERVICE)?.getCharacteristic(CHARACTERISTIC); if (status != GATT_SUCCESS || target == null) { message("Receiving phone is unavailable."); gatt.disconnect(); return }; characteristic = target; sent = 0; stage = 0; write(gatt, target, byteArrayOf(1) + be(data.size)) }
        // Writes use the with-response type, so this callback paces every frame. After the size
        // frame it starts polling for consent, after the checksum frame it finishes, and otherwise
        // it sends the next chunk.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, target: BluetoothGattCharacteristic, status: Int) { if (status != GATT_SUCCESS) { message("Bluetooth transfer failed. Try again."); gatt.disconnect(); return }; when (stage) { 0 -> { message("Waiting for the other person to accept…"); gatt.readCharacteristic(target) }; 2 -> { finished = true; handler.removeCallbacks(timeout); message("Trail sent."); gatt.disconnect() }; else -> sendNext(gatt, target) } }
        // Before API 33 the read value is taken from the characteristic itself, so a missing value
        // is treated as an empty result.
        @Deprecated("Compatibility callback for Android 12 and earlier")
        override fun onCharacteristicRead(gatt: BluetoothGatt, target: BluetoothGattCharacteristic, status: Int) = readConsent(gatt, target, target.value ?: ByteArray(0), status)
        override fun onCharacteristicRead(gatt: BluetoothGatt, target: BluetoothGattCharacteristic, result: ByteArray, status: Int) = readConsent(gatt, target, result, status)
        // A value of 0 or any unknown value triggers another read after 800 ms, but only while
        // still in stage 0 and the screen is open. A decline closes the connection and cancels the
        // timeout.
        private fun readConsent(gatt: BluetoothGatt, target: BluetoothGattCharacteristic, result: ByteArray, status: Int) { if (status != GATT_SUCCESS || result.isEmpty()) { message("Bluetooth transfer failed. Try again."); gatt.disconnect(); return }; when (result[0].toInt()) { 1 -> { stage = 1; sendNext(gatt, target) }; 2 -> { handler.removeCallbacks(timeout); message("The other person declined the trail."); gatt.close() }; else -> handler.postDelayed({ if (!isFinishing && !finished && stage == 0) gatt.readCharacteristic(target) }, 800) } }
        // Each chunk frame has 1 type byte and a 4-byte offset, and ATT write overhead takes 3
        // more bytes, so data per chunk is mtu minus 8, but at least 1. With mtu 185 a 400-byte
        // trail goes as chunks of 177, 177 and 46 bytes, followed by the checksum frame.
        private fun sendNext(gatt: BluetoothGatt, target: BluetoothGattCharacteristic) { if (sent >= data.size) { stage = 2; write(gatt, target, byteArrayOf(3) + be(checksum(data))); return }; stage = 1; val end = min(data.size, sent + max(1, mtu - 8)); val payload = byteArrayOf(2) + be(sent) + data.copyOfRange(sent, end); sent = end; message("Sending trail… ${sent * 100 / data.size}%"); write(gatt, target, payload) }
    }

    /**
     * API 33 and later pass the bytes directly and return a status code, while older versions set
     * the characteristic's value and return a boolean. If the write is not queued, the connection
     * is dropped, because no callback will advance the transfer.
     */
    @Suppress("DEPRECATION") private fun write(gatt: BluetoothGatt, target: BluetoothGattCharacteristic, payload: ByteArray) { val ok = if (Build.VERSION.SDK_INT >= 33) gatt.writeCharacteristic(target, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS else { target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; target.value = payload; gatt.writeCharacteristic(target) }; if (!ok) { message("Could not send the trail."); gatt.disconnect() } }
    /**
     * Exceptions from the teardown calls are swallowed so the fields are still cleared, letting a
     * later scan or receive start fresh.
     */
    private fun stopTransfer() { try { scanner?.stopScan(scanCallback); advertiser?.stopAdvertising(advertiseCallback); gatt?.disconnect(); gatt?.close(); server?.close() } catch (_: Exception) {}; scanner = null; advertiser = null; gatt = null; server = null }
    /**
     * The timeout is removed first so it cannot fire against a destroyed activity.
     */
    override fun onDestroy() { handler.removeCallbacks(timeout); stopTransfer(); super.onDestroy() }

    /**
     * The GATT service and characteristic that sender and receiver share, and the frame fields: a
     * size, an offset or a CRC-32 checksum as 4 big-endian bytes.
     */
    companion object {
        val SERVICE: UUID = UUID.fromString("5b0d1a7e-3c41-4f6e-9a0b-b100d3a7c001"); val CHARACTERISTIC: UUID = UUID.fromString("5b0d1a7e-3c41-4f6e-9a0b-b100d3a7c002")
        /**
         * The Long overload keeps only the low 32 bits, which is enough for a CRC-32 value. For
         * example, 4294967295 becomes -1 and is written as four 0xFF bytes.
         */
        fun be(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array(); fun be(value: Long) = be(value.toInt())
        /**
         * Reads 4 big-endian bytes as unsigned, so four 0xFF bytes read back as 4294967295 and
         * compare equal to the Long from checksum.
         */
        fun number(payload: ByteArray, offset: Int) = ByteBuffer.wrap(payload, offset, 4).int.toLong() and 0xffffffffL
        fun checksum(bytes: ByteArray) = CRC32().apply { update(bytes) }.value
    }
}
