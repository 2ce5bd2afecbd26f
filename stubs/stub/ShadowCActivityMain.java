/*
 * Stand-in for the native methods of CActivityMain in the missing library "ipcamera" (see
 * Platform).
 */
package stub;

import com.hm.Ipcamera.CActivityMain;
import com.hm.Ipcamera.CUpdateInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CActivityMain.class)
public class ShadowCActivityMain extends ShadowCActiveMessage {
    @Implementation
    protected void login(String user, String pwd) {
        Platform.get().login(user, pwd);
    }

    @Implementation
    protected void SetVersion(String version) {
        Platform.get().setVersion(version);
    }

    @Implementation
    protected int CheckUpdate(CUpdateInfo info) {
        return Platform.get().checkUpdate(info);
    }
}
