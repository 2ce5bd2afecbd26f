/*
 * Callback with one method for an OK click and one for Cancel.
 */
package com.hm.Ipcamera.Comm;

public interface IDialogCallBack {
	public void onClickOK();

	public void onClickCancel();
}
