package com.hm.Ipcamera;

public class CListMessageDef {
	public static final int TYPE_GROUP = 0;
	public static final int TYPE_DVS = 1;
	public static final int TYPE_DEVICE = 2;

	public int IsOnline;
	public int m_type;
	public String m_title;
	public String m_text;
}
