package com.weldalia.mykispot

import com.weldalia.mykispot.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start example: the app launched as a device launches it, against the stand-in server; prints the screen it reaches. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        println("Stand-in server at " + Host.server.baseUrl)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Host.next(main)
        println("Screen: " + screen.javaClass.simpleName)
        println("Texts: " + Host.texts(screen.window.decorView))
    }
}
