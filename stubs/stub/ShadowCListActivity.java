/*
 * Stand-in for the native methods of CListActivity in the missing library "ipcamera" (see
 * Platform).
 */
package stub;

import com.hm.Ipcamera.CListActivity;
import com.hm.Ipcamera.Data.TreeBean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CListActivity.class)
public class ShadowCListActivity extends ShadowCActiveMessage {
    @Implementation
    protected void GetGroupAndDevice(TreeBean[] groups, TreeBean[] devices) {
        Platform.get().getGroupAndDevice(groups, devices);
    }
}
