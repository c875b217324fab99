/*
 * Part of the Android host (Robolectric) for tests and the start: on a device, ResultReceiver.send
 * posts onReceiveResult to the receiver's Handler; Robolectric's own shadow calls it on the
 * sending thread. This shadow posts it as a device does. robolectric.properties names it.
 */
package com.melraro.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ResultReceiver.class)
public class ShadowDeviceResultReceiver {
    @RealObject
    private ResultReceiver mReal;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        Runnable receive = new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(ResultReceiver.class, mReal, "onReceiveResult",
                        ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
            }
        };
        Handler handler = ReflectionHelpers.getField(mReal, "mHandler");
        if (handler != null) {
            handler.post(receive);
        } else {
            receive.run();
        }
    }
}
