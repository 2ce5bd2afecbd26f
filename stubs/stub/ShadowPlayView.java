/*
 * Stand-in for the native methods of PlayView in the missing library "ipcamera" (see Platform).
 */
package stub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(className = "com.hm.Ipcamera.PlayView")
public class ShadowPlayView extends ShadowGLSurfaceView {
    @Implementation
    protected int GetVedio(byte[] buffer) {
        return Platform.get().getVideo(buffer);
    }

    @Implementation
    protected void PTZUP() {
        Platform.get().move(0, -1);
    }

    @Implementation
    protected void PTZDOWN() {
        Platform.get().move(0, 1);
    }

    @Implementation
    protected void PTZLEFT() {
        Platform.get().move(-1, 0);
    }

    @Implementation
    protected void PTZRIGHT() {
        Platform.get().move(1, 0);
    }

    @Implementation
    protected static void ZoomIn() {
        Platform.get().zoom(1);
    }

    @Implementation
    protected static void ZoomOut() {
        Platform.get().zoom(-1);
    }
}
