package com.hm.Ipcamera;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

class PlayView extends GLSurfaceView {
    Rect m_src_rect;
    Rect m_dst_rect;
    private int m_event_x, m_event_y, m_width, m_height;

    MyRenderer mRenderer;

    static {
        System.loadLibrary("ipcamera"); // 加载库文件！
    }

    public PlayView(Context context, AttributeSet attrs) {
        // attrs is not passed to the superclass, so XML attributes for the view are not applied.
        super(context);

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

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // While the popup menu is showing, a tap only sends message 23 and does nothing else.
            if (CPlayActivity.popMenu != null && CPlayActivity.popMenu.isShowing()) {
                Message m = new Message();
                m.what = 23;
                CPlayActivity.hander.sendMessage(m);
            } else {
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
                    // When actor is 0 or 1, edge taps send message 27 instead of camera movement.
                    if (CPlayActivity.actor == 1 || CPlayActivity.actor == 0)    //放大，缩小
                    {
                        Message m = new Message();
                        m.what = 27;
                        CPlayActivity.hander.sendMessage(m);
                    } else {
                        // The vertical and horizontal tests are independent, so a corner tap sends
                        // two commands, such as up and left. Taps in the 5 px band around the
                        // centre send nothing.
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
        // Returning true consumes every touch event, including ones ignored above.
        return true;
    }
}
