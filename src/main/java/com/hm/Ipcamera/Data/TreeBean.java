/*
 * Data holder for one tree node: ids link a node to its parent, and two lists hold its child
 * groups and devices.
 */
package com.hm.Ipcamera.Data;

import java.util.ArrayList;

/**
 * A node of the group/device tree: a group (isGroup) or a device with its serial number.
 */
public class TreeBean {
	public int mId;
	public int mParentId;
	public String mName;
	public String mSn;
	public boolean isGroup;
	public boolean isChoice;
	public int mLevel;
	public int mDeviceSize;
	public int mTotalDevice;
	public ArrayList<TreeBean> mChildGroupList;
	public ArrayList<TreeBean> mChildDeviceList;
}
