/*
 * Starts a ChatServer, points the app at it through chat.origin, and launches MainActivity through
 * launchApp as the other tests do. Once Compose is idle, it prints every text on the first screen
 * and writes a PNG of the window.
 */
package com.obbero.chat

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import com.obbero.chat.stubs.ChatServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (not part of the test run; README): the chat-server stand-in, then MainActivity as
 * the launcher starts it. Prints the texts of the first screen and saves it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ChatServer().use { server ->
            val origin = server.start()
            // Set before launch so the app connects to this server.
            System.setProperty("chat.origin", origin)
            println("chat-server stand-in: $origin")
            launchApp().use { scenario ->
                compose.waitForIdle()
                // The unmerged tree lists texts inside merged nodes one by one.
                val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                println("first screen: ${texts.joinToString(" | ")}")
                scenario.onActivity { activity ->
                    File("target/start.png").outputStream().use {
                        // Draws the window's decor view; the class's native graphics mode gives
                        // the bitmap real pixels.
                        activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                }
                println("screenshot: ${File("target/start.png").absolutePath}")
            }
        }
    }
}
