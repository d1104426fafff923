/*
 * Checks retainedProcessor against Essenty's dispatchers: one processor per key, closing on
 * destroy, restoring saved state only into a newly created processor, and falling back to the
 * initial state with a logged warning when restoring fails.
 */
package org.pritalor.kide.decompose

import com.arkivanov.essenty.instancekeeper.InstanceKeeperDispatcher
import com.arkivanov.essenty.instancekeeper.InstanceKeeperOwner
import com.arkivanov.essenty.statekeeper.StateKeeperDispatcher
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.serialization.builtins.serializer

public class RetainedProcessorTest {

    @Test
    public fun retainsOneProcessorPerKey() {
        val keeper = InstanceKeeperDispatcher()
        val owner = object : InstanceKeeperOwner {
            override val instanceKeeper = keeper
        }
        var created = 0
        // Counts factory calls, so created stays at 1 only if the owner overload reuses the same
        // host.
        val factory = { created++; CounterProcessor() }
        val first = keeper.retainedProcessor("a", factory)
        assertSame(first, owner.retainedProcessor("a", factory))
        assertEquals(1, created)
        assertNotSame(first, keeper.retainedProcessor("b", factory))
    }

    @Test
    public fun closesEveryRetainedProcessorOnDestroy() {
        val keeper = InstanceKeeperDispatcher()
        val counters = listOf("a", "b").map { keeper.retainedProcessor(it, ::CounterProcessor) }
        keeper.destroy()
        assertTrue(counters.all { it.closed })
    }

    @Test
    public fun savesTheLatestStateAndRestoresItOnlyIntoANewProcessor() {
        val keeper = InstanceKeeperDispatcher()
        val stateKeeper = StateKeeperDispatcher()
        val counter = retainCounter(keeper, stateKeeper)
        assertSame(counter, retainCounter(keeper, stateKeeper))
        counter.state = CounterState(2)
        // A dispatcher consumes the container that it is given, so each one gets its own save.
        val (saved, savedAgain) = List(2) { stateKeeper.save() }
        // Changed after both saves, so the saved entries hold 2 while the live processor holds 5.
        counter.state = CounterState(5)

        // keeper still holds counter, so nothing is restored and the live count 5 is read despite
        // the saved 2.
        assertEquals(CounterState(5), retainCounter(keeper, StateKeeperDispatcher(saved)).state)
        // A fresh keeper creates a new processor, which consumes savedAgain and gets 2.
        assertEquals(CounterState(2), retainCounter(InstanceKeeperDispatcher(), StateKeeperDispatcher(savedAgain)).state)
    }

    @Test
    public fun logsAStateThatFailsToRestoreAndStartsFromTheInitialState() {
        val stateKeeper = StateKeeperDispatcher()
        // A String under the key retainCounter derives from "counter" cannot be read as a
        // CounterState.
        stateKeeper.register("org.pritalor.kide.view_state.counter", String.serializer()) { "not a counter" }
        val log = ByteArrayOutputStream()
        val standardError = System.err
        // Captures KideLog's output; the finally block puts standard error back even if retaining
        // throws.
        System.setErr(PrintStream(log, true))
        val counter = try {
            retainCounter(InstanceKeeperDispatcher(), StateKeeperDispatcher(stateKeeper.save()))
        } finally {
            System.setErr(standardError)
        }
        assertEquals(CounterState(), counter.state)
        val logged = log.toString()
        // The tag is the class name without its package, and the printed stack trace names the
        // exception.
        assertTrue(logged.startsWith("Warning CounterProcessor: ") && "Exception" in logged, logged)
    }
}
