/*
 * Stand-in for the native methods of CPlayActivity in the missing library "ipcamera" (see
 * Platform).
 */
package stub;

import com.hm.Ipcamera.CPlayActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CPlayActivity.class)
public class ShadowCPlayActivity extends ShadowCActiveMessage {
    @Implementation
    protected String GetCurDeviceSn() {
        return Platform.get().deviceSn();
    }

    @Implementation
    protected int GetActor() {
        return Platform.get().role();
    }

    @Implementation
    protected void StartTalk() {
        Platform.get().startTalk();
    }

    @Implementation
    protected void StartAudio() {
        Platform.get().startAudio();
    }

    @Implementation
    protected byte[] GetBitmapData() {
        return Platform.get().bitmapData();
    }

    @Implementation
    protected boolean IsSupportTalk() {
        return Platform.get().supports("talk");
    }

    @Implementation
    protected boolean IsSupportAudio() {
        return Platform.get().supports("audio");
    }

    @Implementation
    protected void StopTalk() {
        Platform.get().stopTalk();
    }

    @Implementation
    protected void AudioCancel() {
        Platform.get().stopAudio();
    }

    @Implementation
    protected void SwitchVideoStream(int type) {
        Platform.get().switchStream(type);
    }

    @Implementation
    protected void VideoOpenArmor() {
        Platform.get().arm(true);
    }

    @Implementation
    protected void VideoCloseArmor() {
        Platform.get().arm(false);
    }

    @Implementation
    protected int GetArmorStatus() {
        return Platform.get().armorStatus();
    }

    @Implementation
    protected boolean GetArmorSupport() {
        return Platform.get().supports("armor");
    }
}
