package org.pritalor.kide.presentation

/** Holds a [PresentationProcessor] for as long as its owner keeps it. */
public interface PresentationProcessorHost<P : PresentationProcessor<*, *, *>> {

    /** The held processor. */
    public val processor: P
}
