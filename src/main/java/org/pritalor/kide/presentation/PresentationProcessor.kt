package org.pritalor.kide.presentation

/**
 * Turns actions of type [A] into a [ViewState] of type [S] and events of type [E].
 *
 * The app writes its processors; this library retains them, closes them and saves their [S].
 */
public interface PresentationProcessor<A, S : ViewState, E> {

    /** Releases the processor's resources; it is not used afterwards. */
    public fun close()

    /** Replaces the processor's state with [state], saved before process death. */
    public fun restoreState(state: S)

    /** Returns the processor's current state, to be saved. */
    public fun stateToSave(): S
}
