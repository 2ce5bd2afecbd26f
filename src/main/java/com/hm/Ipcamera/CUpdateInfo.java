/*
 * Public fields holding release notes and a file address for an update.
 */
package com.hm.Ipcamera;

/**
 * What CheckUpdate fills in when a newer version is available.
 */
public class CUpdateInfo {
	public String m_ReleaseNotes;
	public String m_FileAddr;
}
