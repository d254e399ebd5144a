package ru.melvito.app

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.TextView

/** Launcher: runs the BLE link to the node and shows each of its events as one line of text. */
class MainActivity : Activity() {

    lateinit var link: BleLink
        private set
    private lateinit var screen: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screen = TextView(this).apply { movementMethod = ScrollingMovementMethod() }
        setContentView(screen)
        // GATT callbacks arrive on binder threads, so the screen is written on the UI thread.
        link = BleLink(this) { ev ->
            runOnUiThread { screen.append(ev.entries.joinToString(" ") { "${it.key}=${it.value}" } + "\n") }
        }
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 1)
    }

    override fun onResume() {
        super.onResume()
        link.start()
    }

    override fun onDestroy() {
        link.stop()
        super.onDestroy()
    }
}
