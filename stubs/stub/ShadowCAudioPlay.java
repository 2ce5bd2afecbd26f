/*
 * Stand-in for the native method of CAudioPlay in the missing library "ipcamera" (see Platform).
 */
package stub;

import com.hm.Ipcamera.CAudioPlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CAudioPlay.class)
public class ShadowCAudioPlay {
    @Implementation
    protected boolean GetAudioData(short[] buffer, int length) {
        return Platform.get().audioData(buffer, length);
    }
}
