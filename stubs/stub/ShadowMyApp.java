/*
 * Stand-in for the native methods of MyApp in the missing library "ipcamera" (see Platform).
 */
package stub;

import com.hm.Ipcamera.MyApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(MyApp.class)
public class ShadowMyApp extends ShadowApplication {
    @Implementation
    protected void SaveWifiState(int state) {
        Platform.get().wifiState = state;
    }
}
