package ru.melvito.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * BLE-транспорт к ноде.
 *
 *  - скан по сервису ИЛИ префиксу из Настроек;
 *  - по нотификации FromNum читаем FromRadio, пока есть данные.
 *    Поллинг (каждые 1.5с) — страховка.
 *  - каждая GATT-операция — через строгую очередь (одна в полёте).
 *  - по реальному disconnect — переподключение фоновым autoConnect.
 */
class BleLink(private val ctx: Context, private val onEvent: (Map<String, Any?>) -> Unit) {

    companion object {
        val SVC: UUID = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd")
        val TORADIO: UUID = UUID.fromString("f75c76d2-129e-4dad-a1dd-7866124401e7")
        val FROMRADIO: UUID = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002")
        val FROMNUM: UUID = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val main = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private var gatt: BluetoothGatt? = null
    private var chTo: BluetoothGattCharacteristic? = null
    private var chFrom: BluetoothGattCharacteristic? = null
    private var scanning = false
    private var polling: Runnable? = null
    private var reconnect: Runnable? = null
    private val pendingWrites = ConcurrentLinkedQueue<ByteArray>()

    private val scanList = HashMap<String, Int>()
    private var listing = false
    private var manualMode = false

    /** Мьютекс подключения: пока true — ни один connect()/reconnect() не
     *  пройдёт (двойные сессии рвут друг друга). Сбрасывается при смене
     *  состояния соединения, в stop(), releaseManual() и connectTo(). */
    private var connecting = false
    /** Счётчик обрывов подряд для авто-распознавания сломанного
     *  сопряжения (dropBond). */
    private var flapCount = 0

    // ---- строгая очередь GATT-операций (одна в полёте) ----
    // Любой путь завершить op проходит через compare-and-set guard'а
    // (повтор поглощается), а зависшая op снимается watchdog'ом через 3с.
    private val ops = ConcurrentLinkedQueue<() -> Unit>()
    private var opBusy = false
    private var opSeq = 0
    private var opGuard = AtomicBoolean(false)
    private fun enq(op: () -> Unit) { ops.add(op); pump() }
    @Synchronized private fun pump() {
        if (opBusy) return
        val op = ops.poll() ?: return
        opBusy = true
        // The token ties the watchdog to this op. If the op finished and another one started,
        // opSeq has moved on and the delayed check does nothing.
        val token = ++opSeq
        opGuard.set(false)
        // Watchdog: если за 3с не прилетел completion — операция потеряна,
        // принудительно «завершаем» guard'ом и едем дальше.
        main.postDelayed({ if (opBusy && opSeq == token && !opGuard.get()) {
            Log.w("melvitoBle", "GATT op timeout, forcing opDone (op #$token)")
            opDone()
        } }, 3000L)
        op()
    }
    /** Идемпотентно закрывает текущую op и едет дальше. Multiple callers OK. */
    internal fun opDone() {
        // Only the first completion of an op gets past this compare-and-set. The callback, a
        // refused start and the watchdog can all call opDone(), and any later call returns without
        // advancing the queue a second time.
        if (!opGuard.compareAndSet(false, true)) return
        opBusy = false
        pump()
    }

    fun start() {
        if (adapter == null || !adapter.isEnabled) {
            onEvent(mapOf("ev" to "bleState", "state" to "off")); return
        }
        // An existing session, even one still connecting, makes start() a no-op.
        if (gatt != null) return
        scan()
    }

    fun stop() {
        connecting = false
        stopPolling()
        reconnect?.let { main.removeCallbacks(it) }
        try { gatt?.close() } catch (e: Exception) {}
        gatt = null; chTo = null; chFrom = null
        stopScan()
    }

    /** Пишет в ToRadio; без соединения — копит в очередь (не больше 64). */
    fun send(data: ByteArray) {
        val g = gatt; val c = chTo
        if (g != null && c != null) {
            onEvent(mapOf("ev" to "bleTx", "n" to data.size))
            Log.i("melvitoBle", "TX→нода ${data.size}b (первые: ${data.take(8).joinToString(",")})")
            enq {
                c.value = data
                c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                // A refused start gives no callback, so the op is closed here rather than holding
                // the queue until the 3 s watchdog.
                if (!g.writeCharacteristic(c)) { Log.w("melvitoBle", "writeCharacteristic отказал"); opDone() }
            }
            return
        }
        pendingWrites.add(data)
        // The oldest packets are dropped first, so the queue keeps at most the 64 newest.
        while (pendingWrites.size > 64) pendingWrites.poll()
    }

    /** Скан всех BLE-маячков на 5 секунд, чтобы показать пользователю
     *  список «кого нашёл». scanCb сам отрабатывает фильтры. */
    fun startListScan() {
        listing = true
        scanList.clear()
        if (!scanning) scan()
        // After 5 s the list flag clears and the final list is emitted. The scan itself keeps
        // running.
        main.postDelayed({ listing = false; emitList() }, 5000L)
    }

    private fun emitList() {
        val list = scanList.entries
            .sortedByDescending { it.value }
            .map { mapOf("name" to it.key, "rssi" to it.value.toString()) }
        onEvent(mapOf("ev" to "bleList", "list" to list))
    }

    /** Сбросить текущее GATT-подключение (если было) — переходим в ручной
     *  режим. Запускаем общий скан, но не коннектимся сами — только ждём,
     *  когда UI выберет конкретный маячок через connectTo(). */
    fun releaseManual() {
        connecting = false
        reconnect?.let { main.removeCallbacks(it) }
        try { gatt?.close() } catch (e: Exception) {}
        gatt = null; chTo = null; chFrom = null
        ops.clear()
        opBusy = false
        manualMode = true
        scanList.clear()
        if (!scanning) scan()
        onEvent(mapOf("ev" to "bleState", "state" to "disconnected"))
        // Периодически подсовываем список найденных — UI обновится.
        val r = object : Runnable {
            override fun run() {
                // The chain ends once connectTo() clears manualMode.
                if (!manualMode) return
                emitList()
                main.postDelayed(this, 2500L)
            }
        }
        main.postDelayed(r, 2500L)
    }

    /** Сбросить BLE-сопряжение с нодой (скрытый BluetoothDevice.removeBond
     *  через reflection). */
    private fun dropBond() {
        try {
            val d = gatt?.device
            if (d != null) {
                // removeBond is not public API, so it is called by reflection, and any failure is
                // swallowed.
                val m = d.javaClass.getMethod("removeBond")
                m.invoke(d)
            }
            Log.w("melvitoBle", "removeBond: ключи протухли, сопряжение снято")
        } catch (e: Exception) {}
    }

    /** Зафиксировать выбор конкретной ноды по имени — следующий BLE-
     *  коннект будет только к ней. Сохраняет nodePref — переживает
     *  рестарт. */
    fun connectTo(node: String) {
        manualMode = false
        // apply() writes asynchronously, and scanCb reads the value back on each result.
        ctx.getSharedPreferences("melvito", Context.MODE_PRIVATE)
            .edit().putString("nodePref", node).apply()
        connecting = false
        try { gatt?.close() } catch (e: Exception) {}
        gatt = null; chTo = null; chFrom = null
        if (!scanning) scan()
    }

    private fun scan() {
        if (scanning) return
        scanning = true
        onEvent(mapOf("ev" to "bleState", "state" to "scanning"))
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // Null filters scan everything, and scanCb does the filtering.
        try { adapter?.bluetoothLeScanner?.startScan(null, settings, scanCb) } catch (e: SecurityException) {
            scanning = false
            onEvent(mapOf("ev" to "bleState", "state" to "failed", "name" to "нет разрешения BLE"))
        }
    }
    private fun stopScan() {
        if (!scanning) return
        scanning = false
        try { adapter?.bluetoothLeScanner?.stopScan(scanCb) } catch (e: Exception) {}
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(type: Int, res: ScanResult) {
            // фильтр — имя вида 810_a2f0 или сервис SVC в скан-пакете
            val nm = res.device.name ?: return
            // This matches names like 810_a2f0: digits, an underscore, then exactly four hex
            // digits. Devices without an advertised name are skipped even if they carry SVC.
            val isMelvito = nm.matches(Regex("^\\d+_[0-9a-fA-F]{4}$"))
            if (!isMelvito) {
                val uuids = res.scanRecord?.serviceUuids ?: return
                if (uuids.none { it.uuid == SVC }) return
            }
            val node = ctx.getSharedPreferences("melvito", Context.MODE_PRIVATE).getString("nodePref", "") ?: ""
            // Режим списка, ручной режим или нода не выбрана — копим
            // имена/rssi, НЕ коннектясь; показ не чаще раза в 1.2с.
            if (listing || manualMode || node.isEmpty()) {
                scanList[nm] = res.rssi
                emitListSoon(); return
            }
            // This is a prefix match. nodePref "810" accepts "810_a2f0" as well as any other name
            // starting with 810.
            if (!nm.startsWith(node)) return   // подключаемся ТОЛЬКО к своей ноде
            stopScan()
            connect(res.device, nm)
        }
        private var lastEmit = 0L
        private fun emitListSoon() {
            val now = System.currentTimeMillis()
            // The list is emitted at most once per 1.2 s. Results arriving in between are still
            // stored in scanList and appear in the next emit.
            if (now - lastEmit > 1200) { lastEmit = now; main.post { emitList() } }
        }
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            onEvent(mapOf("ev" to "bleState", "state" to "failed", "name" to "scan err $errorCode"))
            // The scan is retried after 4 s only if no GATT session exists by then.
            main.postDelayed({ if (gatt == null) scan() }, 4000)
        }
    }

    private fun connect(dev: BluetoothDevice, name: String) {
        // Мьютекс двойных сессий: один connect за раз. Повтор молча игнорим.
        if (connecting) { Log.i("melvitoBle", "connect → $name ПРОПУЩЕН (уже подключаюсь)"); return }
        // Если старый gatt ещё жив — закрываем ПЕРЕД созданием нового.
        if (gatt != null) {
            Log.i("melvitoBle", "connect → $name: закрываю прежний GATT")
            try { gatt?.close() } catch (e: Exception) {}
            gatt = null; chTo = null; chFrom = null
            // Setting the guard makes a late completion from the closed session a no-op until the
            // next pump() resets it for a new op.
            ops.clear(); opBusy = false; opGuard.set(true)
        }
        connecting = true
        Log.i("melvitoBle", "connect → $name")
        onEvent(mapOf("ev" to "bleState", "state" to "connecting", "name" to name))
        // The first attempt is a direct connect with autoConnect false; reconnects use autoConnect
        // true.
        gatt = dev.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // instance guard — колбэк от устаревшего g игнорим и закрываем его.
            if (g != gatt) {
                Log.i("melvitoBle", "connState чужого GATT — игнор")
                try { g.close() } catch (e: Exception) {}
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    connecting = false
                    onEvent(mapOf("ev" to "bleState", "state" to "discovering", "name" to g.device.name))
                    // Discovery is started from onMtuChanged, so the MTU request and service
                    // discovery never overlap.
                    g.requestMtu(512)   // дискавер — ПОСЛЕ onMtuChanged, не параллельно
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    connecting = false; stopPolling()
                    onEvent(mapOf("ev" to "bleState", "state" to "disconnected"))
                    chTo = null; chFrom = null
                    // This is the same reset as in connect(). Queued ops of the dead session are
                    // dropped, and the guard absorbs a callback for the op that was in flight.
                    ops.clear(); opBusy = false; opGuard.set(true)   // и op в полёте
                    // Автоматическое распознавание сломанного сопряжения:
                    // несколько обрывов подряд с кодом 137/5/15 — снимаем
                    // сопряжение через removeBond().
                    if (status == 137 || status == 5 || status == 15) {
                        flapCount++
                        if (flapCount >= 2) {
                            dropBond()
                            onEvent(mapOf("ev" to "bleState", "state" to "pairingBroken", "name" to (g.device.name ?: "нода")))
                            flapCount = 0
                        }
                    }
                    // Закрываем текущий g и через 0.5с переподключаемся
                    // фоновым autoConnect.
                    val dev = g.device
                    try { g.close() } catch (e: Exception) {}
                    // The guard at the top means gatt equals g here, so gatt becomes null. That
                    // lets reconnectTo() proceed after 500 ms unless a connect has started, or stop() or
                    // releaseManual() has cancelled it, in the meantime.
                    if (gatt == g) gatt = null
                    main.postDelayed(Runnable { reconnectTo(dev) }.also { reconnect = it }, 500L)
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (g != gatt) return
            Log.i("melvitoBle", "MTU=$mtu status=$status")
            g.discoverServices()       // сервисы — ПОСЛЕ согласования MTU
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            Log.i("melvitoBle", "servicesDiscovered status=$status gattSame=${g == gatt}")
            if (g != gatt) return  // игнор колбэк устаревшего g
            val svc = g.getService(SVC)
            if (svc == null) {
                // сервис не найден — расскажем сколько вообще есть
                val all = g.services
                Log.w("melvitoBle", "SVC не найден! сервисов=${all?.size}")
                onEvent(mapOf("ev" to "bleState", "state" to "noService"))
                return
            }
            chTo = svc.getCharacteristic(TORADIO)
            chFrom = svc.getCharacteristic(FROMRADIO)
            val num = svc.getCharacteristic(FROMNUM)
            Log.i("melvitoBle", "chars: to=${chTo != null} from=${chFrom != null} num=${num != null}")
            if (chTo != null && chFrom != null) {
                flapCount = 0   // успешное соединение чистит счётчик обрывов
                onEvent(mapOf("ev" to "bleState", "state" to "connected", "name" to g.device.name))
                startPolling()
                // отправить всё, что накопилось до подключения
                while (true) { val x = pendingWrites.poll() ?: break; send(x) }
                drain()   // забрать всё, что уже накапало
            }
            // включить нотификации FromNum
            if (num != null) enq {
                g.setCharacteristicNotification(num, true)
                val d = num.getDescriptor(CCCD)
                if (d != null) {
                    d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    // The same rule as for writes applies: if no descriptor write started, no
                    // onDescriptorWrite will come.
                    if (!g.writeDescriptor(d)) opDone()
                } else opDone()
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            Log.i("melvitoBle", "descWrite status=$status uuid=${d.uuid}")
            // Any status closes the op. A failed CCCD write only means FromNum notifications stay
            // off, and polling carries the reads.
            opDone()
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            Log.i("melvitoBle", "writeDone status=$status")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onEvent(mapOf("ev" to "bleState", "state" to "writeError", "name" to "gatt $status"))
            }
            opDone()
            // A write to ToRadio may produce a reply, so FromRadio is read right after it.
            if (c.uuid == TORADIO) drain()
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            Log.i("melvitoBle", "notify(new) ${c.uuid}")
            if (c.uuid == FROMNUM) drain()   // данные надо прочитать из FromRadio
        }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            handleRead(c, value, status)
        }
        @Deprecated("Android <13")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            Log.i("melvitoBle", "notify(old) ${c.uuid}")
            if (c.uuid == FROMNUM) drain()
        }
        @Deprecated("Android <13")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // A null value on the old API becomes empty, which ends the drain chain like an empty
            // read.
            handleRead(c, c.value ?: ByteArray(0), status)
        }
    }

    private var rxCount = 0
    private fun handleRead(c: BluetoothGattCharacteristic, v: ByteArray, status: Int) {
        // Empty successful reads, which every idle poll produces, stay out of the log.
        if (c.uuid == FROMRADIO && (v.isNotEmpty() || status != BluetoothGatt.GATT_SUCCESS))
            Log.i("melvitoBle", "read FromRadio: ${v.size}b status=$status")
        // A successful non-empty FromRadio read triggers the next read at once, and an empty or
        // failed read ends the chain. Three waiting packets give three data reads plus one empty
        // read.
        if (c.uuid == FROMRADIO && status == BluetoothGatt.GATT_SUCCESS && v.isNotEmpty()) {
            rxCount++
            Log.i("melvitoBle", "rx#$rxCount ${v.size}b")
            onEvent(mapOf("ev" to "bleData", "data" to Base64.encodeToString(v, Base64.NO_WRAP)))
            opDone()
            drain()   // сразу следующий FromRadio
        } else {
            opDone()
        }
    }

    private fun startPolling() {
        // Removing the previous runnable keeps a second connect from running two poll chains.
        polling?.let { main.removeCallbacks(it) }  // анти-дубль
        val r = object : Runnable {
            override fun run() {
                // Without a live session the runnable returns without reposting, so the chain
                // stops.
                if (gatt == null || chFrom == null) return   // цепочка умирает с сессией
                drain(); main.postDelayed(this, 1500)
            }
        }
        polling = r
        main.postDelayed(r, 300)
    }
    private fun stopPolling() { polling?.let { main.removeCallbacks(it) }; polling = null }

    private fun drain() {
        val g = gatt; val c = chFrom
        Log.i("melvitoBle", "drain: gatt=${g != null} chFrom=${c != null} opBusy=$opBusy q=${ops.size}")
        if (c != null && g != null) enq {
            if (!g.readCharacteristic(c)) { Log.w("melvitoBle", "readCharacteristic отказал"); opDone() }
        }
    }

    private fun reconnectTo(dev: BluetoothDevice) {
        if (gatt != null || connecting) return
        Log.i("melvitoBle", "реконнект autoConnect → ${dev.name}")
        onEvent(mapOf("ev" to "bleState", "state" to "connecting", "name" to (dev.name ?: "нода")))
        // With autoConnect true the system waits for the device instead of failing fast. The
        // connecting flag stays false on this path.
        gatt = dev.connectGatt(ctx, true, gattCb, BluetoothDevice.TRANSPORT_LE)
    }
}
