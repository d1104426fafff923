package org.pritalor.kide.decompose

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import org.pritalor.kide.presentation.PresentationProcessor
import org.pritalor.kide.presentation.PresentationProcessorHost

/**
 * Wraps a [PresentationProcessor] as an [InstanceKeeper.Instance] so the processor
 * is closed when the instance is destroyed.
 *
 * Prefer [retainedProcessor] over constructing this directly.
 */
public class InstanceKeeperHost<P : PresentationProcessor<*, *, *>>(
    override val processor: P
) : PresentationProcessorHost<P>, InstanceKeeper.Instance {

    /**
     * The InstanceKeeper calls this when it is destroyed, so the processor is closed together with
     * its retained instance.
     */
    override fun onDestroy() {
        processor.close()
    }
}
