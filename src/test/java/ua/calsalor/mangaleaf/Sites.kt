package ua.calsalor.mangaleaf

import java.io.File
import java.io.IOException
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in sites (stubs/sites/SiteServer.java) once per test JVM, in a process of its
 * own: inside Robolectric's sandbox its TLS would fail. It ends with this JVM (its stdin closes).
 */
object Sites {
    private const val STARTED = "mangaleaf.sites.started"

    fun start() {
        // A system property, not a field: each Robolectric sandbox loads this class anew.
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED) != null || isRunning()) return
            val java = File(System.getProperty("java.home"), "bin/java").path
            val dir = System.getProperty("sites.dir", "target/sites")
            val process = ProcessBuilder(java, "stubs/sites/SiteServer.java", File(dir).absolutePath)
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader()
            while (true) {
                val line = output.readLine()
                if (line == null) {
                    process.waitFor(5, TimeUnit.SECONDS)
                    error("stand-in sites did not start")
                }
                if (line == "READY") break
            }
            Thread { output.forEachLine { } }.apply { isDaemon = true }.start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            System.setProperty(STARTED, "true")
        }
    }

    /** One already serving on this machine (with its trust store in sites.dir) is used as it is. */
    private fun isRunning() = try {
        Socket("127.0.0.1", 443).close()
        true
    } catch (e: IOException) {
        false
    }
}
