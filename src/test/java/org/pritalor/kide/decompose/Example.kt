/*
 * Defines a counter processor retained through the state-preserving retainedProcessor, and main
 * walks one host lifecycle: retaining twice under one key, saving, restoring into a fresh keeper
 * as after process death, then destroying. CounterState's default makes a fresh processor start at
 * count 0, and the tests reuse CounterProcessor and retainCounter.
 */
package org.pritalor.kide.decompose

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import com.arkivanov.essenty.instancekeeper.InstanceKeeperDispatcher
import com.arkivanov.essenty.statekeeper.StateKeeper
import com.arkivanov.essenty.statekeeper.StateKeeperDispatcher
import kotlinx.serialization.Serializable
import org.pritalor.kide.presentation.PresentationProcessor
import org.pritalor.kide.presentation.ViewState

/** The saved state of a [CounterProcessor]. */
@Serializable
public data class CounterState(val count: Int = 0) : ViewState

/** The app's own processor: it holds a count. */
public class CounterProcessor : PresentationProcessor<Unit, CounterState, Unit> {
    /**
     * Public and mutable so main and the tests can set a count directly; stateToSave reads it at
     * each save.
     */
    public var state: CounterState = CounterState()
    public var closed: Boolean = false

    override fun close() {
        closed = true
    }

    override fun restoreState(state: CounterState) {
        this.state = state
    }

    override fun stateToSave(): CounterState = state
}

/** Retains the counter under the key "counter", with its state saved in [stateKeeper]. */
public fun retainCounter(instanceKeeper: InstanceKeeper, stateKeeper: StateKeeper): CounterProcessor =
    instanceKeeper.retainedProcessor("counter", stateKeeper, CounterState.serializer(), ::CounterProcessor)

/** Plays the host's part: retains, saves, restores after process death, and destroys. */
public fun main() {
    val instanceKeeper = InstanceKeeperDispatcher()
    val stateKeeper = StateKeeperDispatcher()
    val counter = retainCounter(instanceKeeper, stateKeeper)
    // Prints true: the second call finds the host under "counter" and skips the factory.
    println("Same processor for the same key: ${counter === retainCounter(instanceKeeper, stateKeeper)}")

    counter.state = CounterState(3)
    // The new InstanceKeeperDispatcher holds nothing, so a new processor is created and consumes
    // the entry saved with count 3.
    val restored = retainCounter(InstanceKeeperDispatcher(), StateKeeperDispatcher(stateKeeper.save()))
    println("Restored after process death: ${restored.state}")

    instanceKeeper.destroy()
    println("Closed on destroy: ${counter.closed}")
}
