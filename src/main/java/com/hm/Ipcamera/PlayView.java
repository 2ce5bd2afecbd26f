/*
 * Shows live video in an OpenGL surface and turns taps into play-screen messages or pan-tilt
 * calls. The renderer keeps GLSurfaceView's default continuous mode, so on each frame it asks the
 * native GetVedio for a new picture. It uploads that picture into one texture and draws it over
 * the whole view. Taps go either to CPlayActivity's static handler or to the native PTZ methods,
 * depending on the popup menu, where the tap lands and CPlayActivity.actor.
 */
package com.hm.Ipcamera;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class PlayView extends GLSurfaceView {
    Rect m_src_rect;
    Rect m_dst_rect;
    private int m_event_x, m_event_y, m_width, m_height;

    MyRenderer mRenderer;

    static {
        System.loadLibrary("ipcamera"); // 加载库文件！
    }

    public PlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.v("android", "gl:play view create!!");
        mRenderer = new MyRenderer();
        setRenderer(mRenderer);
        Toast.makeText(
                context,
                context.getString(R.string.could),
                Toast.LENGTH_LONG).show();
    }

    public void Flash() {
        postInvalidate();
    }

    public native int GetVedio(byte[] buffer);    //视频的初始化

    public native void ReleaseVedio();            //视频的停止

    public native void PTZUP();                   //云台操作

    public native void PTZDOWN();

    public native void PTZLEFT();

    public native void PTZRIGHT();

    public static native void ZoomIn();            //放大

    public static native void ZoomOut();          //缩小

    /**
     * Returns true for every event so the view receives the whole gesture; only ACTION_DOWN does
     * any work.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (CPlayActivity.popMenu != null && CPlayActivity.popMenu.isShowing()) {
                Message m = new Message();
                m.what = 23;
                CPlayActivity.hander.sendMessage(m);
            } else {
                // With a 900-pixel-wide view the centre zone needs x strictly between 305 and 595,
                // that is 306 to 594, and the same rule applies to y with the height.
                m_event_x = (int) event.getX();
                m_event_y = (int) event.getY();
                m_width = getWidth();
                m_height = getHeight();
                // 点击事件处理：
                // 点击“中间位置”为暂停/继续，点击“周边位置”为云台控制或放大缩小
                if (m_event_x > (m_width / 3 + 5) && m_event_x < (m_width * 2 / 3 - 5) &&
                        m_event_y > (m_height / 3 + 5) && m_event_y < (m_height * 2 / 3 - 5)) {
                    Message m = new Message();
                    m.what = 21;    //暂停还是继续！
                    CPlayActivity.hander.sendMessage(m);
                } else {
                    if (CPlayActivity.actor == 1 || CPlayActivity.actor == 0)    //放大，缩小
                    {
                        Message m = new Message();
                        m.what = 27;
                        CPlayActivity.hander.sendMessage(m);
                    } else {
                        // The vertical and horizontal checks are separate, so a corner tap makes
                        // two calls; with height 600, y below 200 pans up and y above 400 pans
                        // down. A tap just outside the centre box, such as x 302 of 900 at
                        // mid-height, lies in no edge third and makes no call.
                        if (m_event_y < (m_height / 3))
                            PTZUP();        //上
                        else if (m_event_y > (m_height - m_height / 3))
                            PTZDOWN();        //下
                        if (m_event_x < (m_width / 3))
                            PTZLEFT();        //左
                        else if (m_event_x > (m_width - m_width / 3))
                            PTZRIGHT();        //右
                    }
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.e("key", "key up");
        }
        return true;
    }

    /**
     * Draws the newest decoded frame over the whole view. A frame, as GetVedio hands it, is
     * FRAME_WIDTH x FRAME_HEIGHT pixels of RGB565, each a little-endian 16-bit value, rows from the
     * top; GetVedio returns its length in bytes, or 0 when no new frame has come. The frame is
     * uploaded into the corner of a TEXTURE_SIZE square texture.
     */
    class MyRenderer implements GLSurfaceView.Renderer {
        static final int FRAME_WIDTH = 352;
        static final int FRAME_HEIGHT = 288;
        static final int TEXTURE_SIZE = 512;

        /**
         * 352 x 288 x 2 bytes = 202752, one whole frame; pixels is a direct buffer because GL
         * reads it outside the Java heap.
         */
        private final byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 2];
        private final ByteBuffer pixels = ByteBuffer.allocateDirect(frame.length);
        private final int[] texture = new int[1];
        private final FloatBuffer vertices = floats(-1, -1, 1, -1, -1, 1, 1, 1);
        private final FloatBuffer coords;

        MyRenderer() {
            // u = 352/512 = 0.6875 and v = 288/512 = 0.5625, so the quad samples only the part of
            // the texture the frame fills. The screen's bottom corners take t = v and its top
            // corners t = 0, which puts the frame's first row at the top.
            float u = (float) FRAME_WIDTH / TEXTURE_SIZE, v = (float) FRAME_HEIGHT / TEXTURE_SIZE;
            coords = floats(0, v, u, v, 0, 0, u, 0);
        }

        private FloatBuffer floats(float... values) {
            // Four bytes per float in native order, with position reset so GL reads from the first
            // value.
            FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            b.put(values).position(0);
            return b;
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glGenTextures(1, texture, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // A null pointer only reserves the 512 x 512 storage; frames later fill its corner
            // through glTexSubImage2D.
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, TEXTURE_SIZE, TEXTURE_SIZE, 0,
                    GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
        }

        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
            // When GetVedio returns 0 the texture keeps the previous frame, which is drawn again.
            if (GetVedio(frame) > 0) {
                pixels.position(0);
                // Position is reset after the copy because put leaves it at the end, where GL
                // would find no data.
                pixels.put(frame).position(0);
                gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, FRAME_WIDTH, FRAME_HEIGHT,
                        GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, pixels);
            }
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
}
