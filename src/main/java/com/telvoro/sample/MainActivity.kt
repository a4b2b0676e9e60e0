/*
 * The sample's launcher activity: plain content only. The app-open ad that SampleApp's manager
 * preloads is shown over it when the app comes back to the foreground.
 */
package com.telvoro.sample

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "TelvoRo sample" })
    }
}
