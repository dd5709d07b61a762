/*
 * Shows the music playlist held by a bound WebAccessService and drives playback through play,
 * pause, previous, next and play-mode buttons and long-presses on list rows. onCreate applies the
 * saved background theme, binds to the service and wires the buttons, but the list is filled only
 * when the connection callback delivers the service. That callback also hands the service a
 * reference back to this screen. Play, pause, previous, next and row long-presses run their
 * service calls in a NasProtocolTask background step, then update the list and the play/pause
 * icons in onPostExecute. The mProcessing flag drops taps on the four transport buttons while one
 * of their tasks is still running.
 */
package jp.co.belviren.WebAccess;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.belviren.WebAccess.SettingController.Settings;
import jp.co.belviren.WebAccess.WebAccessService.PlayMode;
import jp.co.belviren.WebAccess.protocol.NasProtocolTask;
import jp.co.belviren.WebAccess.util.KeyBoardUtil;
import jp.co.belviren.WebAccessBiz.R;

public class WebAccessMusicPlayer extends Activity
		implements NotificationCallBack {
	/** ログ用TAG */
	private static final String TAG = "WebAccessMusicPlayer";

	/**
	 * Public and static so it can be read without an instance of this screen; each onCreate
	 * overwrites it with the saved background setting.
	 */
	public static int colorBackground;
	
	/** サービスリクエストのリストビュー */
	private ListView mListView;
	
	/** サービスリクエストのリストビューアダプタ */
	private MusicListViewAdapter mMusicListViewAdapter = new MusicListViewAdapter(this);
	
	/** コンテキスト */
	private Context mContext;

	/** サービスアプリクラス */
	private WebAccessService mService;
	
	/** プレイリスト */
	private ArrayList<PlayMediaInfo> mPlayList;

	/** View */
	private TextView mTitleView;
	private RelativeLayout mMusicControl;
	private ImageView mPlayImage;
	private ImageView mPauseImage;
	private ImageView mPrevImage;
	private ImageView mNextImage;
	private ImageView mModeImage;

	/** 設定 */
	private SettingController mSettingController = new SettingController();

	/** 連打処理フラグ */
	private boolean mProcessing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before super.onCreate and setContentView, because a theme set after
		// the views are inflated does not restyle them; any background value other than white
		// falls back to the black theme.
		mSettingController.init(this);
		Settings settings = mSettingController.load();
		colorBackground = settings.mBackground;
		switch (settings.mBackground) {
		case SettingController.SETTING_BACKGROUND_BLACK:
			setTheme(R.style.Theme_Black_NoTitleBar);
			break;
		case SettingController.SETTING_BACKGROUND_WHITE:
			setTheme(R.style.Theme_Light_NoTitleBar);
			break;
		default:
			setTheme(R.style.Theme_Black_NoTitleBar);
			break;
		}
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		mContext = this;

		mContext = this;
		
		Intent intent = new Intent(WebAccessMusicPlayer.this, WebAccessService.class);
		// Binding is asynchronous, so mService stays null until onServiceConnected runs; the list
		// is therefore filled from that callback rather than here.
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		

		if (WebAccess.WINDOW_LARGE) {
			setContentView(R.layout.service_manage_for_large);
		} else {
			setContentView(R.layout.service_manage);
		}
		mListView = (ListView)findViewById(R.id.service_request_list_view);
		mTitleView = (TextView)findViewById(R.id.service_manage_title);
		mMusicControl = (RelativeLayout)findViewById(R.id.music_control);
		mPlayImage = (ImageView)findViewById(R.id.music_play);
		mPauseImage = (ImageView)findViewById(R.id.music_pause);
		mPrevImage = (ImageView)findViewById(R.id.music_prev);
		mNextImage = (ImageView)findViewById(R.id.music_next);
		mModeImage = (ImageView)findViewById(R.id.music_mode);
		// The mode icon starts as play_once, the icon the mode handler below pairs with ONE_CYCLE.
		mModeImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.play_once));
		
		mTitleView.setText(R.string.service_manage_title_music);
		mMusicControl.setVisibility(View.VISIBLE);
		
		mPlayImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is set before the task starts and cleared at the end of onPostExecute,
				// after the try/catch, so it is released even when the UI update throws one of the
				// caught exceptions. Only play, pause, previous and next check it; the mode button
				// and row long-presses do not.
				if (!mProcessing) {
					mProcessing = true;
					new NasProtocolTask(WebAccessMusicPlayer.this, false) {
						@Override
						protected Integer doInBackground(Void... params) {
							// The service call runs off the UI thread; the task's Integer result
							// is not used, so null is returned.
							mService.resumeMusicPlay();
							return null;
						}
						@Override
						protected void onPostExecute(Integer result) {
							try {
								super.onPostExecute(result);
								// The icon is taken from the service's isPlaying state rather than
								// assumed, so a resume that did not start playback still shows the
								// play button.
								setPlayImage();
							} catch (IllegalArgumentException e) {
								Log.w(TAG, "Play : IllegalArgumentException");
								e.printStackTrace();
							} catch (IllegalStateException e) {
								Log.w(TAG, "Play : IllegalStateException");
								e.printStackTrace();
							}
							mProcessing = false;
						}
					}.execute();
				}
			}
		});
		mPauseImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mProcessing) {
					mProcessing = true;
					new NasProtocolTask(WebAccessMusicPlayer.this, false) {
						@Override
						protected Integer doInBackground(Void... params) {
							mService.pauseMusicPlay();
							return null;
						}
						@Override
						protected void onPostExecute(Integer result) {
							try {
								super.onPostExecute(result);
								// Pause sets the icons directly without asking the service.
								mPlayImage.setVisibility(View.VISIBLE);
								mPauseImage.setVisibility(View.INVISIBLE);
							} catch (IllegalArgumentException e) {
								Log.w(TAG, "Pause : IllegalArgumentException");
								e.printStackTrace();
							} catch (IllegalStateException e) {
								Log.w(TAG, "Pause : IllegalStateException");
								e.printStackTrace();
							}
							mProcessing = false;
						}
					}.execute();
				}
			}
		});
		mPrevImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mProcessing) {
					mProcessing = true;
					new NasProtocolTask(WebAccessMusicPlayer.this, false) {
						private boolean mRes;
						@Override
						protected Integer doInBackground(Void... params) {
							// The current track is paused first, then the result of stepping back
							// is kept in the task field mRes so that onPostExecute, on the UI
							// thread, can act on it.
							mService.pauseMusicPlay();
							mRes = mService.prevMusicPlay();
							return null;
						}
						@Override
						protected void onPostExecute(Integer result) {
							try {
								super.onPostExecute(result);
								// On failure playback is stopped and a message is shown; the list
								// is refreshed either way so the highlighted row follows the
								// service's current index.
								if (!mRes) {
									// 前の曲の再生に失敗した場合、終了する
									mService.stopMusicPlay();
									Toast.makeText(WebAccessMusicPlayer.this,
											getString(R.string.music_play_error), Toast.LENGTH_LONG).show();
								}
								refreshList();
								setPlayImage();
							} catch (IllegalArgumentException e) {
								Log.w(TAG, "Prev : IllegalArgumentException");
								e.printStackTrace();
							} catch (IllegalStateException e) {
								Log.w(TAG, "Prev : IllegalStateException");
								e.printStackTrace();
							}
							mProcessing = false;
						}
					}.execute();
				}
			}
		});
		mNextImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Next clicked");
				if (!mProcessing) {
					mProcessing = true;
					new NasProtocolTask(WebAccessMusicPlayer.this, false) {
						private boolean mRes;
						@Override
						protected Integer doInBackground(Void... params) {
							// Same order as previous: pause, then step forward and keep the result
							// for onPostExecute.
							mService.pauseMusicPlay();
							mRes = mService.nextMusicPlay();
							return null;
						}
						@Override
						protected void onPostExecute(Integer result) {
							Log.d(TAG, "Next onPostExecute");
							try {
								super.onPostExecute(result);
								if (!mRes) {
									// 次の曲の再生に失敗した場合、終了する
									mService.stopMusicPlay();
									Log.d(TAG,  " Next\ufffd{\ufffd^\ufffd\ufffd\ufffd^\ufffdb\ufffdv\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffdG\ufffd\ufffd\ufffd[\ufffd\ufffd\ufffd\u024d\u0110\ufffd\ufffd\ufffd\ufffd~");
									Toast.makeText(WebAccessMusicPlayer.this,
											getString(R.string.music_play_error), Toast.LENGTH_LONG).show();
								}
								refreshList();
								setPlayImage();
							} catch (IllegalArgumentException e) {
								Log.w(TAG, "Next : IllegalArgumentException");
								e.printStackTrace();
							} catch (IllegalStateException e) {
								Log.w(TAG, "Next : IllegalStateException");
								e.printStackTrace();
							}
							mProcessing = false;
						}
					}.execute();
				}
			}
		});
		mModeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs directly on the UI thread. The mode cycles ONE_CYCLE to ALL_LOOP to
				// ONE_LOOP to SHUFFLE and back to ONE_CYCLE, and the icon changes with it; a mode
				// outside these four leaves both the mode and the icon unchanged.
				PlayMode nowMode = mService.getPlayMode();
				Log.d(TAG, "play mode clicked : now play mode is " + nowMode);
				if (nowMode == PlayMode.SHUFFLE) {
					mService.setPlayMode(PlayMode.ONE_CYCLE);
					mModeImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.play_once));
				} else if (nowMode == PlayMode.ALL_LOOP) {
					mService.setPlayMode(PlayMode.ONE_LOOP);
					mModeImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.loop_once));
				} else if (nowMode == PlayMode.ONE_LOOP) {
					mService.setPlayMode(PlayMode.SHUFFLE);
					mModeImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shuffle));
				} else if (nowMode == PlayMode.ONE_CYCLE) {
					mService.setPlayMode(PlayMode.ALL_LOOP);
					mModeImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.loop_all));
				}
			
			}
		});

	};
	
	@Override
	public void onDestroy() {
		// The service is finished only when nothing is playing, so music keeps playing after this
		// screen closes. The binding and the service's reference to this screen are released in
		// both cases; before the connection there is no service to ask.
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// 再生中ではない場合、サービスを終了する
		if (mService != null && !mService.isPlaying()) {
			mService.finishMusicPlay();
		}
		
		// サービスとの接続を切断する
		if (mServiceConnection != null) {
			if (mService != null) {
				// The back-reference is cleared before unbinding so the service no longer holds
				// this destroyed screen.
				mService.setMusicPlayer(null);
			}
			unbindService(mServiceConnection);
		}
	}
	
    /// サービスとの接続に使用
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // サービスに接続された際の処理
            Log.d(TAG, "onServiceConnected");
            // Gives the service a reference back to this screen; it is set to null again on
            // disconnect and in onDestroy.
            mService = ((WebAccessService.WebAccessServiceBinder) service).getService();
            mService.setMusicPlayer(WebAccessMusicPlayer.this);
            // showList is called here because it reads the list from mService, which exists only
            // from this point.
            showList();
        }

        public void onServiceDisconnected(ComponentName className) {
            // サービスから切断された際の処理（異常系）
            Log.d(TAG, "onServiceDisconnected");
            mService.setMusicPlayer(null);
            mService = null;
        }
    };

	/**
	 * 楽曲リストを表示する
	 */
	private void showList() {
		Log.d(TAG, "showMusicList");
		
		// リストビューセット
		mListView.setAdapter(mMusicListViewAdapter);
		// A long press, not a tap, starts a track, and it gives a short vibration first.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				KeyBoardUtil.vibrateShort(WebAccessMusicPlayer.this);
				
				// 共有URLのない項目は再生しない
				if (mPlayList.get(position).mSharedUrl == null) {
					return true;
				}
				
				// This task does not check or set mProcessing, so a long press can start while a
				// button task is still running.
				new NasProtocolTask(WebAccessMusicPlayer.this, false) {
					private boolean mRes;
					@Override
					protected Integer doInBackground(Void... params) {
						mService.pauseMusicPlay();
						// The position indexes the same list that refreshList took from
						// getMusicList, so the row pressed matches the service's track index.
						mRes = mService.playMusic(position);
						return null;
					}
					@Override
					protected void onPostExecute(Integer result) {
						try {
							super.onPostExecute(result);
							if (!mRes) {
								// 曲の再生に失敗した場合
								mService.stopMusicPlay();
								Toast.makeText(WebAccessMusicPlayer.this,
										getString(R.string.music_play_error), Toast.LENGTH_LONG).show();
							}
							refreshList();
							setPlayImage();
						} catch (IllegalArgumentException e) {
							Log.w(TAG, "IllegalArgumentException");
							e.printStackTrace();
						} catch (IllegalStateException e) {
							Log.w(TAG, "IllegalStateException");
							e.printStackTrace();
						}
					}
				}.execute();
				// Returning true marks the long press as consumed.
				return true;
			}
		});
		
		// リスト表示本番
		refreshList();
	}

	/**
	 * コンテンツリストを更新し、アダプタを更新した結果を通知します。
	 */
	@Override
	public void refreshList() {
		// Reloads both the list and the current index from the service, then notifies the adapter
		// so the rows and the highlighted current row redraw together, and finally syncs the
		// play/pause icons.
		mPlayList = mService.getMusicList();
		mMusicListViewAdapter.setPlayList(mPlayList);
		mMusicListViewAdapter.setCurrentIndex(mService.getCurrentPlayIndex());
		mMusicListViewAdapter.notifyDataSetChanged();		
		
		setPlayImage();
	}
	
	/**
	 * Exactly one of the play and pause icons is visible; INVISIBLE rather than GONE keeps the
	 * control layout from shifting.
	 */
	public void setPlayImage() {
		if (mService.isPlaying()) {
			mPlayImage.setVisibility(View.INVISIBLE);
			mPauseImage.setVisibility(View.VISIBLE);
		} else {
			mPlayImage.setVisibility(View.VISIBLE);
			mPauseImage.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Passes the flag straight to the list adapter; this screen keeps no copy of it.
	 */
	public void setNonSlideShow(boolean processing) {
		mMusicListViewAdapter.setNonSlideShow(processing);
	}

}
