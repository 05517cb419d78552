package com.dalnorex.clicktalesdk.capture;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.events.EventModule;

/**
 * Touch layer is a FrameLayout wrapped around the content of the activity. This class is to be able to catch all touch events of the activity:
 * every touch passes through this layer before it reaches the content view.
 */
public class TouchLayer extends FrameLayout {

    /**
     * Events module which receives the touches.
     */
    private EventModule touchRecorder;

    /**
     * Constructor of touch layer
     *
     * @param context context of activity
     */

    public TouchLayer(Context context) {
        super(context);
    }

    /**
     * Passes every touch event to the events module before the normal dispatch. This method has to return fast so logic has to stay on minimum.
     *
     * @param event - incoming touch event
     * @return the result of the normal dispatch
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchRecorder == null)
        {
            // Looked up lazily on the first touch, so the events component must be registered by
            // then or the cast yields null and the next line throws.
            touchRecorder = (EventModule)ComponentRegistry.getInstance().getService(ServiceFactory.ServiceType.EVENTS);
        }

        // Recorded before dispatch so the event is seen even when a child consumes it; it is never
        // consumed here.
        touchRecorder.onTouch(event);

        // Returning the normal dispatch result keeps the wrapped content's touch behaviour
        // unchanged.
        return super.dispatchTouchEvent(event);
    }


}
