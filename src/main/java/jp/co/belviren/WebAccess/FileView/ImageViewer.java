/*
 * Shows a list of photos one at a time in a ViewSwitcher that holds two ScalableView children: one
 * is displayed and the other is the spare used for the next switch. A new photo comes in from a
 * drag, a fling, a menu-started slide show or a download callback, each moving it with a slide
 * animation. Call init before anything else, since it looks up the switcher and spinner and builds
 * the ImageAdapter; setListener, setHeader and setSettings supply objects that touch, menu and
 * show methods dereference later. mPhotoIdx is the shared position, and each view is tagged with
 * its index so findViewWithTag finds the shown one. onImageDownLoad fills cached views, retries
 * failed downloads, and wakes a waiting slide show.
 */
package jp.co.belviren.WebAccess.FileView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import jp.co.belviren.WebAccess.DownLoader.DownLoadCallback;
import jp.co.belviren.WebAccess.SettingController;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccessBiz.R;

public class ImageViewer implements TouchActionCallBack {

  private static final String TAG = "ImageViewer";

  /**
   * Horizontal fling speed, in the GestureDetector velocity units, that must be exceeded to switch
   * images: velocityX above 1000 shows the previous image, below -1000 the next.
   */
  private static final int FLING_VELOCITY_LIMIT = 1000; // flingで画像を切り替える速度

  private Context mContext;
  private ViewSwitcher mViewSwitcher;
  private ImageViewerListener mListener;
  private ImageAdapter mImageAdapter;
  private MediaDataManager mMediaDataManager;
  private DownLoadCallback mDownLoadCallback;
  private SettingController.Settings mSettings;
  private Bitmap mBitmap;

  /**
   * Index into the photo list; it is also the tag of the displayed ScalableView and wraps around
   * at both ends in showNextImage and showPrevImage.
   */
  private int mPhotoIdx; // 表示している画像番号
  private boolean mFullScreen = false;
  private TextView mHeaderText;
  private int mDisplayWidth;
  private int mDisplayHeight;
  private SlideShowController mSlideShow;
  /**
   * Set on ACTION_DOWN and cleared by the first onScroll, so that first scroll event records the
   * start X instead of moving the image.
   */
  private boolean mTouchDownFlg = false; // TouchEvent Down発生フラグ
  private boolean mOnScrollFlg = false; // onScroll発生フラグ
  /**
   * Start X minus current finger X, so a leftward drag gives a positive value; it feeds scrollTo,
   * the release thresholds and the start point of the out animation.
   */
  private int mScrollPosX; // 画像表示中のスクロール位置
  private int mScrollStartX; // スクロール開始位置
  private ProgressBar mGallerySpinner;
  /**
   * Set when a drag release has already switched images, so a fling reported for the same gesture
   * is ignored; cleared on each ACTION_DOWN.
   */
  private boolean mImageSwitchedFlg = false; // 画像の入れ替えフラグ

  // インスタンス化
  private SlideShowListenerImp mSlideShowListener = new SlideShowListenerImp();
  private ImageAdapter.ImageAdapterListener mImageAdapterListener = new ImageAdapterListenerImp();

  /**
   * 画像ビューアー発生通知用コールバック
   */
  public interface ImageViewerListener {
    /**
     * フルスクリーン切り替え
     */
    public void onFullScreen();

    /**
     * 標準モードへ切り替え
     */
    public void offFullScreen();

    /**
     * 操作発生通知
     */
    public void notifyViewerOperation();
  }

  /**
   * 画面のタッチイベントのリスナー
   * 
   * @see View.OnTouchListener
   */
  private class ImageViewerTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {

      // Every touch is reported as an operation, even one dropped because the semaphore is busy.
      mListener.notifyViewerOperation();
      boolean ret = true;

      // If the shared semaphore is held elsewhere, the event is dropped but still consumed,
      // because ret stays true.
      if (WebAccess.touchSemaphore.tryAcquire()) {
        // Only the child tagged with the current index handles touches; if none is found, ret
        // stays true.
        ScalableView view = (ScalableView) v.findViewWithTag(mPhotoIdx);
        if (view != null) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // アクションがタッチ押下
            mTouchDownFlg = true;
            mImageSwitchedFlg = false;
          } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // アクションがタッチ開放
            if (mOnScrollFlg) {
              // ドラッグ操作
              mOnScrollFlg = false;
              // Release thresholds are half the screen width. With width 720, center is 360:
              // mScrollPosX <= -360 shows the previous image, > 360 shows the next, and anything
              // in between snaps back.
              int center = mDisplayWidth / 2;
              int rightLimit = center * -1;
              int leftLimit = center;
              if (mScrollPosX <= rightLimit) {
                // 画像切り替えフラグtrue
                mImageSwitchedFlg = true;
                // 前画像表示
                showPrevImage();
              } else if ((rightLimit < mScrollPosX) && (mScrollPosX <= leftLimit)) {
                // 表示位置を中央に戻す
                mViewSwitcher.scrollTo(0, 0);
              } else {
                // (leftLimit < mScrollPosX)
                // 画像切り替えフラグtrue
                mImageSwitchedFlg = true;
                // 次画像表示
                showNextImage();
              }
            }
          }

          // This runs after the ACTION_UP handling above, so mImageSwitchedFlg is already set when
          // the gesture detector turns this same up event into a fling. The detector is consulted
          // only if the view's own handler returns false.
          ret = view.onTouchEvent(event);
          if (ret == false) {
            ret = view.gestureDetector.onTouchEvent(event);
          }
        }
        // Released only inside the branch that acquired it.
        WebAccess.touchSemaphore.release();
      }

      return ret;
    }
  }

  /**
   * スライドショーのコールバックリスナー
   */
  private class SlideShowListenerImp implements SlideShowController.SlideShowListener {

    @Override
    public void doSlide() {
      ((Activity) mContext).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showNextImage();
        }
      });
    }
  }

  /**
   * ImageAdapterのコールバックリスナー
   */
  private class ImageAdapterListenerImp implements ImageAdapter.ImageAdapterListener {

    @Override
    public void onImageSet() {
      // Wakes the slide show after the adapter sets an image; mSlideShow is null when no show is
      // running.
      if (mSlideShow != null) {
        mSlideShow.notifyThread();
      }
    }
  }

  /**
   * 元のサイズで表示を選択
   */
  private class OriginalButtonClickListener implements MenuItem.OnMenuItemClickListener {
    ScalableView view;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
      // Stops any slide show and resets to reduced size before the dialog is shown. Original size
      // is switched on only if the user presses OK, which then rebuilds the current index's view
      // with no convertView.
      endImageViewer();
      view = (ScalableView) mViewSwitcher.findViewWithTag(mPhotoIdx);
      if (view != null) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(mContext.getString(R.string.alert));
        alertDialogBuilder.setMessage(mContext.getString(R.string.alert_original));
        alertDialogBuilder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mImageAdapter.setOriginalSize(true);
            Log.d(TAG, "show original image");
            mImageAdapter.getView(mPhotoIdx, null, mViewSwitcher);
          }
        });
        alertDialogBuilder.setNegativeButton(mContext.getString(R.string.cancel), null);
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
      }
      // Returning false lets the menu continue its default handling.
      return false;
    }
  }

  /**
   * 縮小サイズで表示を選択
   */
  private class ReductionButtonClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      // Only flips the adapter flag; the view on screen is not rebuilt here.
      mImageAdapter.setOriginalSize(false);
      return false;
    }
  }

  /**
   * スライドショーの開始を選択
   */
  private class SlideStartButtonClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      mListener.notifyViewerOperation();
      // A new controller is made on each start. mSettings must already be set.
      // onPrepareOptionsMenu hides this item while mSlideShow is non-null.
      mSlideShow = new SlideShowController();
      mSlideShow.setListener(mSlideShowListener);
      mSlideShow.startSlideShow(mSettings.mSlideInterval);
      return true;
    }
  }

  /**
   * スライドショーの終了を選択
   */
  private class SlideStopButtonClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      mListener.notifyViewerOperation();
      // endImageViewer also resets the adapter to reduced size, not just the slide show.
      endImageViewer();
      return true;
    }
  }

  /**
   * 画像ビューアーを開始
   * 
   * @param context
   *          コンテキスト
   * @param mediaDataManager
   *          データマネージャー設定
   * @param downloadCallback
   *          ダウンロードコールバック
   */
  public void init(Context context, MediaDataManager mediaDataManager,
                   DownLoadCallback downloadCallback) {
    mContext = context;
    mMediaDataManager = mediaDataManager;
    mDownLoadCallback = downloadCallback;

    // Configure the viewswitcher, which takes care of the animations between the image switching
    mViewSwitcher = (ViewSwitcher) ((Activity) mContext).findViewById(R.id.ViewSwitcher);
    mViewSwitcher.setHorizontalScrollBarEnabled(true);
    mViewSwitcher.setOnTouchListener(new ImageViewerTouchListener());
    // Two placeholder children so getNextView has a spare from the start; show() replaces both.
    mViewSwitcher.addView(new ScalableView(mContext));
    mViewSwitcher.addView(new ScalableView(mContext));

    // Configure the adapter, which constructs the views
    mImageAdapter = new ImageAdapter(mContext);
    mImageAdapter.setDownLoadCallback(downloadCallback);
    // The adapter passes this object on as touch callback to the views it builds.
    mImageAdapter.setTouchActionCallback(this);
    mImageAdapter.setMediaDataManager(mMediaDataManager);
    mImageAdapter.setImageAdapterListener(mImageAdapterListener);

    mGallerySpinner = (ProgressBar) ((Activity) mContext).findViewById(R.id.GallerySpinner);
  }

  /**
   * リスナー設定
   * 
   * @param listener
   *          リスナー
   */
  public void setListener(ImageViewerListener listener) {
    mListener = listener;
  }

  /**
   * ヘッダテキスト設定
   * 
   * @param header
   *          ヘッダテキスト
   */
  public void setHeader(TextView header) {
    mHeaderText = header;
  }

  /**
   * 設定の登録
   * 
   * @param settings
   *          設定
   */
  public void setSettings(SettingController.Settings settings) {
    mSettings = settings;
  }

  /**
   * 可視状態設定
   * 
   * @param value
   *          可視状態
   */
  public void setVisibility(int value) {
    mViewSwitcher.setVisibility(value);
  }

  /**
   * ギャラリー用フレーム設定
   */
  public void setGalleryFrame() {
    Log.d(TAG, "setGalleryFrame");
    // Get the dimensions of the device's display
    WindowManager manager = ((Activity) mContext).getWindowManager();
    Display display = manager.getDefaultDisplay();
    // Until this runs both sizes stay 0, and createView, onConfigurationChanged, the drag
    // thresholds and the out animations all read them.
    mDisplayWidth = display.getWidth();
    mDisplayHeight = display.getHeight();
    // 画像表示部分をデバイスの表示サイズにあわせる
    mImageAdapter.setDisplaySize(mDisplayWidth, mDisplayHeight);
  }

  /**
   * 画像表示
   * 
   * @param index
   *          インデックス
   */
  public void show(int index) {
    Log.d(TAG, "show : index = " + index);
    mPhotoIdx = index;

    // Cached views are reset and the adapter notified before getView, so the requested index gets
    // a freshly built view.
    mImageAdapter.resetViews();
    mImageAdapter.notifyDataSetChanged();

    setGalleryNumber();
    // setHeader must have been called, or this dereferences null.
    mHeaderText.setVisibility(View.VISIBLE);

    ScalableView view = (ScalableView) mImageAdapter.getView(index, null, mViewSwitcher);
    // Afterwards the switcher has the shown view first and a blank spare second, which the next
    // switch reuses.
    mViewSwitcher.removeAllViews();
    mViewSwitcher.addView(view);
    mViewSwitcher.addView(new ScalableView(mContext));
  }

  /**
   * 画像表示
   * 
   * @param filepath
   *          ファイルパス
   */
  public void show(String filepath) {
    Log.d(TAG, "show : filepath = " + filepath);
    // Single-file mode builds the view itself rather than through the adapter. The bitmap is kept
    // in mBitmap so memoryRecycle can free it. decodeFile returns null for an undecodable file,
    // leaving the view empty.
    mPhotoIdx = 0;

    ScalableView view = createView();
    view.setTag(mPhotoIdx);
    mBitmap = BitmapFactory.decodeFile(filepath);
    Log.d(TAG, "mBitmap=" + mBitmap);
    view.setImageBitmap(mBitmap);
    view.invalidate();

    mViewSwitcher.removeAllViews();
    mViewSwitcher.addView(view);
    mViewSwitcher.addView(new ScalableView(mContext));
  }

  /**
   * Memory開放
   */
  public void memoryRecycle() {
    // Only the bitmap from show(String) is recycled here; images held by adapter views are
    // untouched.
    if (mBitmap != null) {
      Log.d(TAG, "bitmap memory Recycle");
      mBitmap.recycle();
    }
  }

  /**
   * 画像非表示
   */
  public void hide() {
    mViewSwitcher.setVisibility(View.INVISIBLE);
  }

  /**
   * 新しい画像用のビューを作成します
   * 
   * @return 拡大縮小可のImageView
   */
  private ScalableView createView() {
    ScalableView view = new ScalableView(mContext);
    view.setTouchActionCallback(this);
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // No tag is set here; callers tag the view with its index.
    view.setLayoutParams(new FrameLayout.LayoutParams(mDisplayWidth, mDisplayHeight));
    return view;
  }

  /**
   * フルスクリーン状態設定
   * 
   * @param flg
   *          フルスクリーンフラグ
   */
  public void setFullScreenMode(boolean flg) {
    mFullScreen = flg;
  }

  /**
   * 画面サイズ再設定 画像のサイズを変更する
   * 
   * @param orientation
   *          画面向き
   */
  public void onConfigurationChanged(int orientation) {
    // ImageAdapterのViewを更新し, 子Viewのサイズを設定し直す
    mImageAdapter.refreshViews();
    // Applies the stored display size, so setGalleryFrame should run first to pick up the new
    // dimensions.
    int count = mViewSwitcher.getChildCount();
    for (int i = 0; i < count; i++) {
      View view = mViewSwitcher.getChildAt(i);
      if (view != null) {
        view.setLayoutParams(new FrameLayout.LayoutParams(mDisplayWidth, mDisplayHeight));
      }
    }
  }

  /**
   * 画像ビューアー終了
   */
  public void endImageViewer() {
    if (mSlideShow != null) {
      mSlideShow.stopSlideShow();
      mSlideShow = null;
    }
    mImageAdapter.setOriginalSize(false);
  }

  /**
   * 画像をセットします
   * 
   * @param data
   *          メディアデータ
   */
  public void setImage(MediaData data) {
    // data.number is mapped to a photo-list index, which is the view tag. A thumbnail for a photo
    // not currently in the switcher finds no view and is ignored.
    ScalableView view = (ScalableView) mViewSwitcher.findViewWithTag(mMediaDataManager.getIndexOfPhotoList(data.number));
    if (view != null) {
      // The thumbnail is applied only while the view has no full image.
      if (view.mImageData == null) {
        view.setImageDrawable(data.thumbnail);
      }
    }
  }

  /**
   * viewの取得
   * 
   * @param imagenum
   *          画像番号（サムネイルリストのインデックス）
   * 
   * @return viewのキャッシュ
   */
  public ScalableView getViewCache(int imagenum) {
    return mImageAdapter.getViewCache(imagenum);
  }

  /**
   * ギャラリー番号設定
   */
  public void setGalleryNumber() {
    // Shows a 1-based position, e.g. index 0 of 12 photos gives "1 / 12"; with no photos the
    // header is left unchanged.
    if (mMediaDataManager.getPhotoCount() > 0) {
      mHeaderText.setText(Integer.toString(mPhotoIdx + 1) + " / "
          + Integer.toString(mMediaDataManager.getPhotoCount()));
    }
  }

  /**
   * メニューの準備
   * 
   * @param menu
   *          メニュー
   */
  public void onPrepareOptionsMenu(Menu menu) {
    // When the switcher is not visible, the gallery group's visibility is left as it was.
    if (mViewSwitcher.getVisibility() == View.VISIBLE) {
      menu.setGroupVisible(R.id.menu_gallery_group, true);
      // Start and stop are mutually exclusive, both decided by whether mSlideShow is null.
      menu.findItem(R.id.menu_slideshow_stop).setVisible(mSlideShow != null);
      menu.findItem(R.id.menu_slideshow_start).setVisible(mSlideShow == null);
      if (mImageAdapter.getOriginalSize() == false) {
        menu.findItem(R.id.menu_original).setVisible(true);
        menu.findItem(R.id.menu_reduction).setVisible(false);
      } else {
        menu.findItem(R.id.menu_original).setVisible(false);
        menu.findItem(R.id.menu_reduction).setVisible(true);
      }
    }
  }

  /**
   * メニューのボタンのリスナーをセットします
   * 
   * @param menu
   *          メニュー
   */
  public void setMenuClickListener(Menu menu) {
    // 元サイズで表示
    menu.findItem(R.id.menu_original).setOnMenuItemClickListener(new OriginalButtonClickListener());

    // 縮小サイズで表示
    menu.findItem(R.id.menu_reduction).setOnMenuItemClickListener(new ReductionButtonClickListener());

    // スライドショー を開始
    menu.findItem(R.id.menu_slideshow_start).setOnMenuItemClickListener(new SlideStartButtonClickListener());

    // スライドショー を終了
    menu.findItem(R.id.menu_slideshow_stop).setOnMenuItemClickListener(new SlideStopButtonClickListener());
  }

  /* ------------------------------------------------------------------- */
  /* タッチ関連コールバック */
  /* ------------------------------------------------------------------- */

  /**
   * {@inheritDoc}
   */
  @Override
  public void onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                       final float distanceY) {
    // Any scroll enters full screen once, then moves the switcher horizontally.
    if (e2 != null) {
      mListener.notifyViewerOperation();
      if (!mFullScreen) {
        // フルスクリーンに設定
        mListener.onFullScreen();
        mFullScreen = true;
      }

      if (!mTouchDownFlg) {
        // スクロール量(差分)から位置を計算
        mScrollPosX = mScrollStartX - (int) e2.getX();
        // 表示位置をスクロール量にする
        mViewSwitcher.scrollTo(mScrollPosX, 0);
      } else {
        mScrollPosX = 0;
        // スクロール開始位置(流れ始めのみ更新)
        mScrollStartX = (int) e2.getX();
      }
      // Marks a drag in progress so ACTION_UP applies the release thresholds.
      mTouchDownFlg = false;
      mOnScrollFlg = true;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                      final float velocityY) {
    Log.d(TAG, "onFling");
    // Skipped when the drag release already switched images during this gesture.
    if (mImageSwitchedFlg == false) {
      // 画像を切り替える感度をFLING_VELOCITY_LIMITに合わせる
      if (velocityX > FLING_VELOCITY_LIMIT) {
        showPrevImage();
      } else if (velocityX < (FLING_VELOCITY_LIMIT * -1)) {
        showNextImage();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onSingleTapConfirmed(MotionEvent e) {
    Log.d(TAG, "onSingleTapConfirmed");
    mListener.notifyViewerOperation();
    // Each confirmed single tap toggles full screen and keeps mFullScreen in step with the
    // listener.
    if (!mFullScreen) {
      mListener.onFullScreen();
      mFullScreen = true;
    } else {
      mListener.offFullScreen();
      mFullScreen = false;
    }
  }

  private void showNextImage() {
    // With one photo or none, only the scroll reset and header update below run.
    if (mMediaDataManager.getPhotoCount() > 1) {
      // Get the current view and reuse it
      View reuseView = mViewSwitcher.getNextView();
      mViewSwitcher.removeView(reuseView);

      // Get the next picture
      mPhotoIdx++;
      Log.d(TAG, "showNextImage : index = " + mPhotoIdx);
      if (mPhotoIdx >= mMediaDataManager.getPhotoCount()) {
        mPhotoIdx = 0;
      }
      ScalableView view = (ScalableView) mImageAdapter.getView(mPhotoIdx, reuseView,
                                                               mViewSwitcher);
      mViewSwitcher.addView(view);

      // Animate
      mViewSwitcher.setInAnimation(AnimationHelper.inFromRightAnimationLinear());
      // The out animation starts at the current drag offset so the old image continues from where
      // the finger left it. Width 720 and mScrollPosX 200 give a move from -200 to -920, fully off
      // the left edge.
      Animation aniOut = new TranslateAnimation((mScrollPosX) * -1, (mDisplayWidth + mScrollPosX)
                                                                    * -1, 0, 0);
      aniOut.setDuration(500);
      aniOut.setInterpolator(new LinearInterpolator());
      mViewSwitcher.setOutAnimation(aniOut);
      mViewSwitcher.showNext();
    }

    // Scroll is reset after the animations are set up, since they already carry the drag offset.
    mViewSwitcher.scrollTo(0, 0);
    setGalleryNumber();
  }

  private void showPrevImage() {
    if (mMediaDataManager.getPhotoCount() > 1) {
      // Get the current view and reuse it
      View reuseView = mViewSwitcher.getNextView();
      mViewSwitcher.removeView(reuseView);

      // Get the previous picture
      mPhotoIdx--;
      Log.d(TAG, "showPrevImage : index = " + mPhotoIdx);
      if (mPhotoIdx < 0) {
        mPhotoIdx = mMediaDataManager.getPhotoCount() - 1;
      }
      ScalableView view = (ScalableView) mImageAdapter.getView(mPhotoIdx, reuseView,
                                                               mViewSwitcher);
      mViewSwitcher.addView(view);

      // Animate
      mViewSwitcher.setInAnimation(AnimationHelper.inFromLeftAnimationLinear());
      // Mirror of showNextImage: width 720 and mScrollPosX -200 give a move from 200 to 920, off
      // the right edge.
      Animation aniOut = new TranslateAnimation(mScrollPosX * -1, mDisplayWidth - mScrollPosX, 0, 0);
      aniOut.setDuration(500);
      aniOut.setInterpolator(new LinearInterpolator());
      mViewSwitcher.setOutAnimation(aniOut);
      mViewSwitcher.showNext();
    }

    mViewSwitcher.scrollTo(0, 0);
    setGalleryNumber();
  }

  /**
   * イメージダウンロード完了
   * 
   * @param data
   *          メディアデータ
   */
  public void onImageDownLoad(MediaData data) {
    Log.d(TAG, "onImageDownLoad : mediaData.imagenumber = " + data.imagenumber);
    // The view cache is keyed by imagenumber, and imagenumber is compared with mPhotoIdx below, so
    // it is treated as a photo-list index.
    ScalableView view = getViewCache(data.imagenumber);
    if (view != null) {
      if (data.isImageCache()) {
        Drawable image = data.getImage();
        if (image != null) {
          // イメージデータ設定
          view.setImageData(image);
          // 表示
          view.setImage();
          view.invalidate();

          // The spinner is hidden on success or final failure, but not while a retry is pending.
          mGallerySpinner.setVisibility(View.INVISIBLE);
        } else {
          Log.e(TAG, "can not finid temporary image file");
        }
        // 取得した画像が表示されている画像であればスレッド通知
        if (mSlideShow != null) {
          if (data.imagenumber == mPhotoIdx) {
            mSlideShow.notifyThread();
          }
        }
      } else {
        // Retries only while setImage reports false and mRequest is positive. Each retry
        // decrements mRequest, so a value of 2 allows two more requests before the generic
        // placeholder is shown.
        if ((view.setImage() == false) && (view.mRequest > 0)) {
          Log.d(TAG, "ImageDownLoad retry");
          view.mRequest--;
          // The download is requested again by data.number with the callback stored in init.
          mMediaDataManager.getImageData(data.number, mDownLoadCallback);
        } else {
          Log.w(TAG, "ImageDownLoad fail");
          view.isLoading = false;
          view.setImageResource(R.drawable.generic);
          mGallerySpinner.setVisibility(View.INVISIBLE);

          // 取得した画像が表示されている画像であればスレッド通知
          if (mSlideShow != null) {
            if (data.imagenumber == mPhotoIdx) {
              mSlideShow.notifyThread();
            }
          }
        }
      }
    } else {
      Log.e(TAG, "can not find ViewCache");
    }
  }
}
