/*
 * Stand-in for the native methods of CActiveMessage in the missing library "ipcamera" (see
 * Platform).
 */
package stub;

import com.hm.Ipcamera.CActiveMessage;
import com.hm.Ipcamera.Data.AppData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CActiveMessage.class)
public class ShadowCActiveMessage extends ShadowActivity {
    @Implementation
    protected void OnCancel() {
        Platform.get().cancel();
    }

    @Implementation
    protected void OnJNIDlgInitOK() {
        Platform.get().dialogInitOk();
    }

    @Implementation
    protected void GotoGroup(int index) {
        Platform.get().gotoGroup(index);
    }

    @Implementation
    protected int SaveDeviceToken(AppData.SettingConfig setting) {
        return Platform.get().saveDeviceToken(setting);
    }

    @Implementation
    protected void ConnectDeviceByID(int deviceId, int channel) {
        Platform.get().connectDeviceById(deviceId, channel);
    }
}
