/*
 * Shows a live camera view and a pop-up control menu whose buttons call native methods from the
 * "ipcamera" library for talk, audio listening, snapshots, arming and stream switching. Results
 * come back as Message codes posted to the static hander. The handler updates the open/close flags
 * and button images, and it starts or stops CAudioRecord and CAudioPlay. The
 * isTalkOpening/isCloseTalk and isAudioOpening/isCloseAudio flags let a close request made while
 * an open is still pending take effect when the success message arrives. Push content, delivered
 * through onNewIntent or message 29, is shown in a single dialog. Its View button clears
 * MyApp.curDeviceSn and leaves the page.
 */
package com.hm.Ipcamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.hm.Ipcamera.Comm.Comm;
import com.hm.Ipcamera.Receivers.PlayActivityReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.text.SimpleDateFormat;

/**
 * Uses the inherited pv field, the canceled flag, and the PreActivity, OnDlgInitOK and OnCancel
 * calls of CActiveMessage.
 */
public class CPlayActivity extends CActiveMessage
{
	private static final String tag = "CPlayActivity";

	public static boolean isWifi = false;

	// 当前用户角色
	public static int actor;

	/**
	 * Static so code outside this activity can post result codes; each onCreate replaces it with a
	 * handler bound to the new instance.
	 */
	public static Handler hander;

	// 画质
	boolean isHighStream;

	/**
	 * Shown and hidden together with popMenu by showPopMenu and closePopMenu.
	 */
	private LinearLayout zoom_com;

	private ImageButton imgBtn_duijiang;
	private ImageButton imgBtn_yinpin;
	private ImageButton imgBtn_zhuatu;
	private ImageButton imgBtn_bufang;
	private ImageButton imgBtn_zoomin;
	private ImageButton imgBtn_zoomout;
	private ImageButton imgBtn_gaoqing;

	/**
	 * Holds at most one push dialog; every path that shows a new one cancels the previous one
	 * first.
	 */
	public AlertDialog push_msg_dialog;
	Dialog net_tip_dialog;
	private PlayActivityReceiver mReceiver;

	/**
	 * Created only when an open-success message arrives and set to null on close, so non-null
	 * means playback or recording is running.
	 */
	protected CAudioPlay player;
	protected CAudioRecord recorder;

	public Toast toast;

	// 对讲按钮是否长按
	public boolean longPress;

	/**
	 * An open request sets the Opening flag, and its success message sets the OK flag; a close
	 * requested while Opening is true only sets the Close flag, which the success handler then
	 * acts on.
	 */
	public boolean isTalkOpening, isCloseTalk, isAudioOpening, isCloseAudio;
	public boolean isOpenAudioOK, isOpenTalkOK;
	/**
	 * Set when the quality button is clicked and cleared when message 18 or 19 arrives.
	 */
	public boolean isHDSDSwitching;
	/**
	 * Set when a talk long-press closes running audio, so that releasing the button reopens audio.
	 */
	public boolean isListenBeforTalk;

	/**
	 * The wake lock is created in onCreate, acquired in onResume and released in onPause, so each
	 * acquire has a matching release.
	 */
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;

	/**
	 * Used as the prefix of snapshot file names.
	 */
	static String deviceName;

	/**
	 * Acts only while MyApp.isAutoLogin is set and reads the content and serial number from
	 * MyApp.mPushBundle.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		Log.d("CPlayActivity", "CPlayActivity::onNewIntent");

		if (MyApp.isAutoLogin)
		{
			if (push_msg_dialog != null && push_msg_dialog.isShowing())
			{
				push_msg_dialog.cancel();
				push_msg_dialog = null;
			}

			// Cleared before the dialog is built so a repeated intent cannot open a second dialog
			// for the same push.
			MyApp.isAutoLogin = false;

			// 创建一个AlertDialog.Builder设置其属性
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.STR_TIPS).setMessage(MyApp.mPushBundle.getString("PushContent")).setCancelable(true).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});

			// The View button is offered only when the push names a device other than the one
			// being played.
			if (!MyApp.curDeviceSn.equals(MyApp.mPushBundle.getString("PushSn")))
			{
				builder.setNegativeButton(R.string.view, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// These are set before ExitThisPage so the flags are already in place when
						// OnCancel runs.
						MyApp.isAutoLogin = true;
						MyApp.curDeviceSn = "";
						ExitThisPage();
					}
				});
			}

			// 创建显示AlertDialog
			push_msg_dialog = builder.show();
		}
	}

	/**
	 * Order matters here: PreActivity runs before the layout is set, and initPopMenu must run
	 * before the Wi-Fi check, which uses imgBtn_gaoqing. The handler is created before OnDlgInitOK
	 * so that result messages have a receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("JTAG", "++++++++++++play Activity create!!");
		super.onCreate(savedInstanceState);

		// Cleared on entry so a push dialog appears only after a later push sets the flag again.
		MyApp.isAutoLogin = false;

		PreActivity();

		setContentView(R.layout.play);
		pv = (PlayView) findViewById(R.id.ViewForPlay);
		MyAppReceiver.isPlayActivity = true;

		actor = GetActor();
		MyApp.curDeviceSn = GetCurDeviceSn();
		Log.e("JTAG", "Actor:" + actor);

		// One Toast is reused by showToast, so a new hint replaces the current one instead of
		// queuing.
		toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

		MyApp.curActivity = "CPlayActivity";
		mReceiver = new PlayActivityReceiver();
		// The tip layout is hidden once its animation ends.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.direction_tip_anim);
		final LinearLayout tip_layout = (LinearLayout) findViewById(R.id.tip_layout);
		tip_layout.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				tip_layout.setVisibility(View.GONE);
			}
		});

		zoom_com = (LinearLayout) findViewById(R.id.zoom_com);
		imgBtn_zoomin = (ImageButton) findViewById(R.id.zoomin);
		imgBtn_zoomout = (ImageButton) findViewById(R.id.zoomout);

		// 放大
		imgBtn_zoomin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.e("Zoom", "Zoom in");
				// Actor 0 or 1 gets the no-permission toast through message 27; other actors call
				// the static PlayView zoom methods.
				if (actor == 0 || actor == 1)
				{
					Message message = new Message();
					message.what = 27;
					hander.sendMessage(message);
				}
				else
				{
					PlayView.ZoomOut();
				}
			}
		});

		// 缩小
		imgBtn_zoomout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.e("Zoom", "Zoom out");
				if (actor == 0 || actor == 1)
				{
					Message message = new Message();
					message.what = 27;
					hander.sendMessage(message);
				}
				else
				{
					PlayView.ZoomIn();
				}
			}
		});

		initPopMenu();

		isAudioOpening = false;
		isTalkOpening = false;
		isOpenTalkOK = false;
		isOpenAudioOK = false;
		isListenBeforTalk = false;

		isCloseAudio = false;
		isCloseTalk = false;

		longPress = false;
		isHDSDSwitching = false;

		// wifi默认进高清模式
		if (((MyApp) getApplication()).getWifiState() == 1)
		{
			isHighStream = true;
			imgBtn_gaoqing.setImageResource(R.drawable.biaoqing_selector);
		}
		else
		{
			isHighStream = false;
		}

		// 声明PowerManager对象
		powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

		// All UI changes driven by native results go through this switch, which runs on the thread
		// that created the handler.
		hander = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle bundle = null;
				AlertDialog.Builder builder = null;
				switch (msg.what)
				{
				// Messages 14 and 15 give bufang the same image that initPopMenu picks for armor
				// status 7 and for any other status.
				case 14:
					showToast(getString(R.string.STR_ARMOR_OK));
					imgBtn_bufang.setImageResource(R.drawable.chefang_selector);
					break;

				case 15:
					showToast(getString(R.string.STR_DISARMOR_OK));
					imgBtn_bufang.setImageResource(R.drawable.bufang_selector);
					break;
				// Resets the talk flags without starting the recorder, so the next long press
				// issues a fresh StartTalk.
				case 26:
					showToast(getString(R.string.STR_OTHER_USE));

					isTalkOpening = false;
					isOpenTalkOK = false;
					isCloseTalk = false;
					break;
				// If the button was released while talk was still opening, isCloseTalk is set and
				// the talk is closed as soon as it opens; otherwise the recorder starts. The speak
				// tip is shown only while the menu is visible.
				case 16:
					// 对讲打开过程中已请求关闭
					if (isCloseTalk && isTalkOpening)
					{
						Log.e("JTAG", "   ###Talk callback & close talk");
						onCloseTalk();
					}
					else
					{
						Log.e("JTAG", "   ###MSG_OPEN_TALK_SUCCESS");
						// 已经响应过本次对讲
						isOpenTalkOK = true;
						isTalkOpening = false;
						isCloseTalk = false;
						if (popMenu.isShowing() && !speakTip.isShown())
						{
							speakTip.setVisibility(View.VISIBLE);
						}
						imgBtn_duijiang.setImageResource(R.drawable.duijiang_on_selector);

						recorder = new CAudioRecord();
						recorder.Init();
						recorder.start();
					}
					Log.e("", "onStartTalk over");
					break;
				// Same pattern as message 16 but for listening: a pending close shuts audio down
				// at once, otherwise a new CAudioPlay starts.
				case 17:
					// 监听打开过程中已请求关闭
					if (isAudioOpening && isCloseAudio)
					{
						Log.e("JTAG", "   ###Audio callback & close audio");
						onCloseAudio();
					}
					else
					{
						Log.e("JTAG", "   ###MSG_OPEN_AUDIO_SUCCESS");
						// 已经响应过本次监听
						isOpenAudioOK = true;
						isAudioOpening = false;
						isCloseAudio = false;
						imgBtn_yinpin.setImageResource(R.drawable.yinpin_on_selector);
						player = new CAudioPlay();
						player.Init();
						player.start();
					}
					break;
				// Messages 18 and 19 set isHighStream, which decides the next SwitchVideoStream
				// argument: 17 when it is true, 16 when it is false.
				case 18:
					isHighStream = true;
					isHDSDSwitching = false;
					imgBtn_gaoqing.setImageResource(R.drawable.biaoqing_selector);
					break;
				case 19:
					isHighStream = false;
					isHDSDSwitching = false;
					imgBtn_gaoqing.setImageResource(R.drawable.gaoqing_selector);
					break;
				// 显示菜单
				case 21:
					showPopMenu();
					break;
				// The dialog cannot be cancelled, so the only way out is OK, which clears
				// isAutoLogin and leaves the page.
				case 22:
					builder = new AlertDialog.Builder(CPlayActivity.this);
					builder.setTitle(getString(R.string.STR_TIPS)).setCancelable(false);
					builder.setMessage(getString(R.string.STR_NET_EXCEPTION)).setPositiveButton(getString(R.string.STR_OK), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							MyApp.isAutoLogin = false;
							ExitThisPage();
						}
					});
					builder.create().show();
					break;
				// 关闭菜单
				case 23:
					closePopMenu();
					break;
				case 27:
					showToast(getString(R.string.STR_NO_PERMISSION));
					break;
				case 28:
					ExitThisPage();
					break;
				// Same push dialog as onNewIntent, but the Bundle arrives in msg.obj with keys
				// "message", "sn" and "channel".
				case 29:
					// Any shown push dialog is cancelled even when isAutoLogin is false and no new
					// dialog follows.
					if (push_msg_dialog != null && push_msg_dialog.isShowing())
					{
						push_msg_dialog.cancel();
						push_msg_dialog = null;
					}

					// The fields are copied into MyApp.mPushBundle under the Push* keys that
					// onNewIntent reads, so both paths share one layout.
					if (MyApp.isAutoLogin)
					{
						MyApp.isAutoLogin = false;
						bundle = (Bundle) msg.obj;
						MyApp.mPushBundle = new Bundle();
						MyApp.mPushBundle.putString("PushContent", bundle.getString("message"));
						MyApp.mPushBundle.putString("PushSn", bundle.getString("sn"));
						MyApp.mPushBundle.putString("PushChannel", bundle.getString("channel"));

						// 创建一个AlertDialog.Builder设置其属性
						builder = new AlertDialog.Builder(CPlayActivity.this).setTitle(R.string.STR_TIPS).setCancelable(true).setMessage(bundle.getString("message")).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
							}
						});

						if (!MyApp.curDeviceSn.equals(bundle.getString("sn")))
						{
							builder.setNegativeButton(R.string.view, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									MyApp.isAutoLogin = true;
									MyApp.curDeviceSn = "";
									ExitThisPage();
								}
							});
						}

						// 创建显示AlertDialog
						push_msg_dialog = builder.show();
					}
					break;
				default:
					break;
				}
			}
		};

		// When the inherited canceled flag is set, it is reset and OnDlgInitOK is skipped for this
		// creation.
		if (canceled)
		{
			canceled = false;
		}
		else
		{
			OnDlgInitOK();
		}
	}

	/**
	 * Takes the first character of the release string, for example 2 from "2.3.7", and cancels the
	 * toast first below 4. Every hint is shown with LENGTH_LONG.
	 */
	public void showToast(String hint)
	{
		if (Integer.parseInt(android.os.Build.VERSION.RELEASE.substring(0, 1)) < 4)
		{
			toast.cancel();
		}
		toast.setText(hint);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Returns true without adding items; the menu key is handled in onKeyDown, which toggles
	 * popMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	/**
	 * Resets all three talk flags, then calls native StopTalk, and only after that stops the
	 * recorder. It works when recorder is already null.
	 */
	public void onCloseTalk()
	{
		isOpenTalkOK = false;
		isTalkOpening = false;
		isCloseTalk = false;

		StopTalk();

		if (recorder != null)
		{
			recorder.Stop();
			recorder = null;
		}
		if (speakTip.isShown())
		{
			speakTip.setVisibility(View.INVISIBLE);
		}
		imgBtn_duijiang.setImageResource(R.drawable.duijiang_selector);
	}

	/**
	 * The audio counterpart of onCloseTalk: native AudioCancel runs before the player is stopped.
	 */
	public void onCloseAudio()
	{
		isOpenAudioOK = false;
		isAudioOpening = false;
		isCloseAudio = false;

		AudioCancel();

		if (player != null)
		{
			player.Stop();
			player = null;
		}

		imgBtn_yinpin.setImageResource(R.drawable.yinpin_selector);
	}

	private View play_interface_menu;

	/**
	 * Static, and replaced on every initPopMenu call.
	 */
	public static PopupWindow popMenu;
	private ImageView speakTip;

	/**
	 * The buttons live in the inflated menu view rather than the activity layout, so they are
	 * looked up through play_interface_menu.
	 */
	public void initPopMenu()
	{
		play_interface_menu = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.play_interface_menu, null);
		popMenu = new PopupWindow(play_interface_menu, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		imgBtn_duijiang = (ImageButton) play_interface_menu.findViewById(R.id.duijiang);
		imgBtn_yinpin = (ImageButton) play_interface_menu.findViewById(R.id.yinpin);
		imgBtn_zhuatu = (ImageButton) play_interface_menu.findViewById(R.id.zhuatu);
		imgBtn_bufang = (ImageButton) play_interface_menu.findViewById(R.id.bufang);
		imgBtn_gaoqing = (ImageButton) play_interface_menu.findViewById(R.id.gaoqing);
		speakTip = (ImageView) play_interface_menu.findViewById(R.id.speakTip);

		// Uses the same status value 7 as the bufang click handler, which disarms in that state.
		if (GetArmorStatus() == 0x07)
			imgBtn_bufang.setImageResource(R.drawable.chefang_selector);
		else
			imgBtn_bufang.setImageResource(R.drawable.bufang_selector);

		// 对讲按钮长按事件
		imgBtn_duijiang.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				longPress = true;

				if (actor == 0)
				{
					Message message = new Message();
					message.what = 27;
					hander.sendMessage(message);
				}
				else
				{
					if (IsSupportTalk())
					{
						if (isOpenAudioOK)
						{
							Log.e("JTAG", "   ###Close audio in talk");
							isListenBeforTalk = true;
							onCloseAudio();
						}
						if (isAudioOpening)
						{
							Log.e("JTAG", "   ###Is opening audio in talk");
							isCloseAudio = true;
						}
						if (isTalkOpening)
						{
							Log.e("JTAG", "   ###Is opening talk #2");
						}
						else
						{
							Log.e("JTAG", "   ###Open talk");
							isTalkOpening = true;
							isOpenTalkOK = false;
							isCloseTalk = false;
							StartTalk();
						}
					}
				}
				return false;
			}
		});

		// 触摸事件，主要用于长按后离开
		imgBtn_duijiang.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// 关闭对讲
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// On release after a long press: an open talk is closed, audio closed for talk
					// is reopened, and a talk still opening gets isCloseTalk so message 16 closes
					// it.
					if (longPress)
					{
						longPress = false;
						imgBtn_yinpin.setEnabled(false);
						if (isOpenTalkOK)
						{
							Log.e("JTAG", "   ###Close talk");
							onCloseTalk();
						}
						if (isListenBeforTalk)
						{
							isAudioOpening = true;
							isOpenAudioOK = false;
							isCloseAudio = false;

							isListenBeforTalk = false;
							Log.e("JTAG", "   ###Open audio #2");
							StartAudio();
						}
						imgBtn_yinpin.setEnabled(true);
						if (isTalkOpening)
						{
							Log.e("JTAG", "   ###Is opening talk #1");
							isCloseTalk = true;
						}
					}
					else
					{
						showToast(getString(R.string.STR_LONG_PRESS_TO_SPEAK));
					}
				}
				return false;
			}
		});

		// 音频
		imgBtn_yinpin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (actor == 0)
				{
					Message message = new Message();
					message.what = 27;
					hander.sendMessage(message);
				}
				else
				{
					if (!IsSupportAudio())
					{
						Log.e("JTAG", "   ###Does not support audio");
					}
					else
					{
						if (isOpenTalkOK)
						{
							Log.e("JTAG", "   ###Close talk");
							onCloseTalk();
						}

						if (isAudioOpening)
						{
							Log.e("JTAG", "   ###Is opening audio");
						}
						else if (isOpenAudioOK)
						{
							Log.e("JTAG", "   ###Close audio");
							onCloseAudio();
						}
						else
						{
							Log.e("JTAG", "   ###Open audio #1");
							isAudioOpening = true;
							isOpenAudioOK = false;
							isCloseAudio = false;

							StartAudio();
						}
					}
				}
			}
		});

		// 抓图
		imgBtn_zhuatu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (actor == 1 || actor == 0)
				{
					Message message = new Message();
					message.what = 27;
					hander.sendMessage(message);
				}
				else
				{
					String sdPath = Comm.GetSDPath();
					if (sdPath == null)
					{
						showToast(getString(R.string.STR_CHECK_SDCARD_TO_CAMERA));
					}
					else
					{
						String filePath = sdPath + "/" + getString(R.string.app_name) + "/";
						Log.e("filepath", filePath);
						File path = new File(filePath);
						if (!path.exists())
						{
							path.mkdirs();
						}
						String saveFileName = new SimpleDateFormat("yyMMddHHmmss").format(new Date(System.currentTimeMillis()));
						String fileName = deviceName + saveFileName + ".jpg";
						Log.e("fileName", fileName);

						byte[] bitmapdata = GetBitmapData();
						// A null frame from native code ends the snapshot with the failure toast.
						if (bitmapdata == null)
						{
							showToast(getString(R.string.STR_CAMERA_FAIL));
						}
						else
						{
							Bitmap bit = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
							FileOutputStream fout = null;
							try
							{
								fout = new FileOutputStream(filePath + fileName);
							}
							catch (FileNotFoundException e)
							{
								showToast(getString(R.string.STR_CAMERA_FAIL));
								e.printStackTrace();
								return;
							}

							// JPEG quality 80; the media-scanner broadcast afterwards makes the
							// file visible to gallery apps.
							bit.compress(Bitmap.CompressFormat.JPEG, 80, fout);
							try
							{
								fout.flush();
								fout.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}

							Uri uri = Uri.parse("file://" + filePath + fileName);
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
							showToast(getString(R.string.STR_CAMERA_SUCCESS));
						}
					}
				}
			}
		});

		// 布防
		imgBtn_bufang.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (actor == 1 || actor == 0)
				{
					Message message = new Message();
					message.what = 27;
					hander.sendMessage(message);
				}
				else
				{
					int status = GetArmorStatus();
					boolean flag = GetArmorSupport();
					if (flag == true)
					{
						if (status == 7)
						{
							showToast(getString(R.string.STR_DISARMOR_ING));
							VideoCloseArmor();
						}
						else
						{
							showToast(getString(R.string.STR_ARMOR_ING));
							VideoOpenArmor();
						}
					}
					else
					{
						showToast(getString(R.string.STR_NO_SUPPORT_ARMOR));
					}
				}
			}
		});

		// 画质开关
		imgBtn_gaoqing.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				isHDSDSwitching = true;
				if (isHighStream)
				{
					SwitchVideoStream(17);
				}
				else
				{
					SwitchVideoStream(16);
				}
			}
		});
	}

	/**
	 * Anchors the menu at the bottom of the Menu_com view. Repeated calls do nothing extra, and
	 * the method always returns true.
	 */
	public boolean showPopMenu()
	{
		if (popMenu != null && !popMenu.isShowing())
		{
			popMenu.showAtLocation((View) this.findViewById(R.id.Menu_com), Gravity.BOTTOM, 0, 0);
		}
		if (zoom_com != null && !zoom_com.isShown())
		{
			zoom_com.setVisibility(View.VISIBLE);
		}
		return true;
	}

	public boolean closePopMenu()
	{
		if (popMenu != null && popMenu.isShowing())
		{
			popMenu.dismiss();
		}
		if (zoom_com != null && zoom_com.isShown())
		{
			zoom_com.setVisibility(View.GONE);
		}
		return true;
	}

	/**
	 * Pairs with onPause: the wake lock and the alarm-dialog receiver are held only while the
	 * activity is in the foreground.
	 */
	@Override
	public void onResume()
	{
		Log.d(tag, "onResume");
		super.onResume();
		wakeLock.acquire();
		this.registerReceiver(mReceiver, new IntentFilter(PlayActivityReceiver.ACTION_SHOW_ALARM_DIALOG));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		wakeLock.release();
		this.unregisterReceiver(mReceiver);
	}

	/**
	 * Each native stop runs before its Java counterpart is stopped and set to null. The method
	 * then clears isPlayActivity and closes the menu before OnCancel.
	 */
	protected void ExitThisPage()
	{
		if (push_msg_dialog != null && push_msg_dialog.isShowing())
		{
			push_msg_dialog.cancel();
			push_msg_dialog = null;
		}

		if (net_tip_dialog != null && net_tip_dialog.isShowing())
		{
			net_tip_dialog.cancel();
		}

		if (player != null)
		{
			AudioCancel();
			player.Stop();
			player = null;
		}

		if (recorder != null)
		{
			StopTalk();
			recorder.Stop();
			recorder = null;
		}

		MyAppReceiver.isPlayActivity = false;
		closePopMenu();
		OnCancel();
	}

	/**
	 * Back first closes an open menu. A second Back tears down audio and talk like ExitThisPage,
	 * but it also clears curDeviceSn and does not cancel dialogs. Back is always reported as
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
		{
			if (popMenu != null && popMenu.isShowing())
			{
				closePopMenu();
			}
			else
			{
				MyApp.curDeviceSn = "";
				if (player != null)
				{
					AudioCancel();
					player.Stop();
					player = null;
				}
				if (recorder != null)
				{
					StopTalk();
					recorder.Stop();
					recorder = null;
				}
				MyAppReceiver.isPlayActivity = false;
				OnCancel();
			}
		}
		break;
		case KeyEvent.KEYCODE_MENU:
		{

			if (popMenu != null)
			{
				if (popMenu.isShowing())
				{
					closePopMenu();
				}
				else
				{
					showPopMenu();
				}
			}
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		default:
		{
			ret = super.onKeyDown(keyCode, event);
		}
			break;
		}
		return ret;
	}

	/**
	 * Implemented in the ipcamera library loaded by the static block below.
	 */
	public native String GetCurDeviceSn();

	public native int GetActor();

	public native void StartTalk();

	public native void StartAudio();

	public native byte[] GetBitmapData();

	public native void SetPlayDlgOK();

	public native boolean IsSupportTalk();

	public native boolean IsSupportAudio();

	public native void StopTalk();

	public native void AudioCancel();

	public native void SwitchVideoStream(int stream_type);

	public native void VideoOpenArmor();

	public native void VideoCloseArmor();

	public native int GetArmorStatus();

	public native boolean GetArmorSupport();

	/**
	 * Runs when the class is initialised, so the library is loaded before any native method can be
	 * called.
	 */
	static
	{
		System.loadLibrary("ipcamera");
	}

}
