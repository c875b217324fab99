/*
 * Part of the Android host (Robolectric) for tests and the start: Robolectric's camera takes a
 * picture only through the three-callback takePicture; this shadow lets the four-callback form,
 * which a device's camera serves too, take it the same way. robolectric.properties names it.
 */
package com.melraro.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, jpeg);
    }
}
