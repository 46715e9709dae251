package ir.zenneno.mobile

import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Site

/**
 * The start, not a test: does Android's part and no more. It starts the site stand-in, creates the
 * manifest's InitializationProvider (Robolectric creates no manifest providers), launches
 * MainActivity and prints the URL that its WebView loaded. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Site.start()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${BuildConfig.APPLICATION_ID}.androidx-startup")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity loaded ${shadowOf(webOf(main)).lastLoadedUrl}")
    }
}
