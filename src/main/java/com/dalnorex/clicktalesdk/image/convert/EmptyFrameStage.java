/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.dalnorex.clicktalesdk.image.convert;

public class EmptyFrameStage {
}
