package org.pritalor.kide.presentation

/** The state that a [PresentationProcessor] shows and that is saved across process death. */
public interface ViewState
