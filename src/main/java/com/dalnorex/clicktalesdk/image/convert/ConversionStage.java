package com.dalnorex.clicktalesdk.image.convert;

import com.dalnorex.clicktalesdk.image.common.frame.Frame;

/**
 * One step of an image conversion: reads the source frame and writes the target frame.
 */
public interface ConversionStage {
    /**
     * The caller supplies the target; a stage writes into it instead of returning a new frame.
     */
    void process(Frame source, Frame target);
}
