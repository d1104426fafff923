/*
 * Retains one PresentationProcessor per key in an Essenty InstanceKeeper, wrapped in an
 * InstanceKeeperHost, so repeated calls with a key return the same instance and the factory runs
 * only for a key with nothing stored. The state-preserving overload also links the processor's
 * ViewState to a StateKeeper: a newly created processor consumes its saved entry, and a supplier
 * registered under a key derived from the caller's key hands over the latest state at every save.
 * The InstanceKeeperOwner overloads only forward to the InstanceKeeper ones.
 */
@file:JvmName("InstanceKeeperHostKt")

package org.pritalor.kide.decompose

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import com.arkivanov.essenty.instancekeeper.InstanceKeeperOwner
import com.arkivanov.essenty.statekeeper.StateKeeper
import kotlinx.serialization.KSerializer
import org.pritalor.kide.log.KideLog
import org.pritalor.kide.log.LogLevel
import org.pritalor.kide.log.getLogTag
import org.pritalor.kide.presentation.PresentationProcessor
import org.pritalor.kide.presentation.ViewState

/**
 * Returns the [PresentationProcessor] retained for [key] in this [InstanceKeeper], creating it with
 * [factory] on first access.
 */
public fun <P : PresentationProcessor<*, *, *>> InstanceKeeper.retainedProcessor(
    key: Any,
    factory: () -> P
): P {
    // Only the InstanceKeeperHost type is checked at runtime. P is erased, so a host stored under
    // this key with another processor type fails later, at the caller.
    @Suppress("UNCHECKED_CAST")
    val host = (get(key) ?: InstanceKeeperHost(factory()).also { put(key, it) }) as InstanceKeeperHost<P>
    // The caller gets the processor, not the host; the host stays in the keeper, and the tests
    // check that destroying the keeper closes the processor.
    return host.processor
}

/**
 * State-preserving overload of [retainedProcessor].
 *
 * The processor's [ViewState] is registered in [stateKeeper] under a key derived from [key],
 * and a saved [ViewState] is restored when the processor is created.
 *
 * @param key is a unique identifier of the processor within the component's `InstanceKeeper`
 * @param stateKeeper is the component's `StateKeeper` used to persist the `ViewState`
 * @param stateSerializer is the `KSerializer` of the processor's [ViewState] subtype
 */
public fun <P : PresentationProcessor<*, *, *>> InstanceKeeper.retainedProcessor(
    key: Any,
    stateKeeper: StateKeeper,
    stateSerializer: KSerializer<out ViewState>,
    factory: () -> P
): P {
    // Set only inside the also block, which runs when get(key) returned null, so it marks the
    // first call for this key.
    var created = false

    @Suppress("UNCHECKED_CAST")
    val host = (get(key) ?: InstanceKeeperHost(factory())
        .also {
            // Only a newly created processor restores saved state. One retained from before
            // already holds its current state.
            created = true
            // The factory ran before this put, so a factory that throws leaves nothing stored
            // under key.
            put(key, it)
        }) as InstanceKeeperHost<P>

    val processor = host.processor
    // These casts let consume, register and restoreState share one ViewState type; neither checks
    // that stateSerializer matches the processor's own state type.
    @Suppress("UNCHECKED_CAST")
    val serializer = stateSerializer as KSerializer<ViewState>
    @Suppress("UNCHECKED_CAST")
    val restorable = processor as PresentationProcessor<*, ViewState, *>
    // For example, key "list" gives "org.pritalor.kide.view_state.list". Keys with equal toString
    // values share one saved entry.
    val stateKey = "org.pritalor.kide.view_state.$key"

    // A processor found in the keeper skips this, so a saved entry under this key is left
    // unconsumed.
    if (created) {
        try {
            // consume removes the saved entry, so it is read at most once.
            val restored = stateKeeper.consume(stateKey, serializer)
            // Null when nothing was saved under stateKey, which leaves the factory's initial state
            // in place.
            if (restored != null) {
                restorable.restoreState(restored)
            }
        } catch (exception: Exception) { // Restoring failed; log it and continue from the initial state.
            // KideLog accepts every level, so this check always passes.
            if (KideLog.isLoggable(LogLevel.Warning)) {
                KideLog.log(
                    LogLevel.Warning,
                    processor.getLogTag(),
                    "Failed to restore ViewState; starting from initial state",
                    exception
                )
            }
        }
    }

    // A second call with the same StateKeeper would register this key again. The check keeps the
    // first supplier.
    if (!stateKeeper.isRegistered(stateKey)) {
        // The supplier runs when state is saved, so it captures the processor's latest state.
        stateKeeper.register(stateKey, serializer) { restorable.stateToSave() }
    }

    return processor
}

/** Convenience overload for an [InstanceKeeperOwner]'s `instanceKeeper`. */
public fun <P : PresentationProcessor<*, *, *>> InstanceKeeperOwner.retainedProcessor(
    key: Any,
    factory: () -> P
): P = instanceKeeper.retainedProcessor(key, factory)

/** State-preserving convenience overload for an [InstanceKeeperOwner]. */
public fun <P : PresentationProcessor<*, *, *>> InstanceKeeperOwner.retainedProcessor(
    key: Any,
    stateKeeper: StateKeeper,
    stateSerializer: KSerializer<out ViewState>,
    factory: () -> P
): P = instanceKeeper.retainedProcessor(key, stateKeeper, stateSerializer, factory)
