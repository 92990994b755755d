// Brings up the stand-ins of stubs/ before the first test of a test JVM (surefire listener), so the
// app's HTTP clients are built against their trust store.
package stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StandInsListener : RunListener() {
    override fun testRunStarted(description: Description?) = HttpsStandIn.start()
}
