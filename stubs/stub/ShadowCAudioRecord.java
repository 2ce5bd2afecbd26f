/*
 * Stand-in for the native method of CAudioRecord in the missing library "ipcamera" (see
 * Platform).
 */
package stub;

import com.hm.Ipcamera.CAudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CAudioRecord.class)
public class ShadowCAudioRecord {
    @Implementation
    protected void AudioEncodeAndSend(short[] samples, int length) {
        Platform.get().talk(samples, length);
    }
}
