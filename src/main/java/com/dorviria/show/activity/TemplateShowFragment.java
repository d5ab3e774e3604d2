/*
 * Shows one show entry as a card with a cropped image, ringtone title, creator label, time text
 * and a gift (heart) counter, plus preview, edit, delete and publish actions. onCreate parses the
 * show from a JSON argument and binds FileService, and onCreateView builds the view. onCreateView
 * picks one of three modes from the show's id, isNone and status: not set, unpublished (status 1)
 * or published. A gift tap updates the counts on screen at once through giveGift while
 * GiveGiftTask posts the gift to the server. Counts later pushed by the bound service's refresh
 * listener go through giveGift as well. The host supplies callbacks for publishing, editing,
 * deleting and gift-count updates.
 */
package com.dorviria.show.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.EventManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.DateFormater;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.utils.ShowUtil;
import im.momo.show.widget.MarqueeTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the preview button and the option icon only; every other clickable view gets
 * its own anonymous listener in onCreateView.
 */
public class TemplateShowFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * Argument keys read in onCreate. EXTRA_SHOW holds the show as a JSON string that ShowParser
	 * turns back into a Show, and EXTRA_EVENT_ID is also forwarded to the preview screen.
	 */
	public static final String EXTRA_SHOW = "show";
	public static final String EXTRA_EVENT_ID = "event_id";
	public static final String EXTRA_COME_FROM_EVENT_LIST = "come_from_event_list";

	public static final String EXTRA_ENABLE_EDIT = "enable_edit";

	private final String TAG = "TemplateShowFragment";
	/**
	 * When true, the creator of a show cannot delete it from this card unless the show is
	 * unpublished.
	 */
	private boolean mComeFromEventList = false;

	private Context mContext = null;

	private Show mShow = null;

	/**
	 * Zero means no event. A positive id is passed to the preview and makes a successful gift
	 * request also update EventManager.
	 */
	private long mEventId = 0;

	/**
	 * Set true only when a download of a remote image is sent to FileService; within this class
	 * only stopImageDownloading clears it again.
	 */
	private boolean mImageDownloading = false;

	/**
	 * These getters return 0 when no show was parsed, so callers can query the fragment even
	 * without a valid argument.
	 */
	public long getShowId() {
		long showId = 0;
		if (mShow != null) {
			showId = mShow.getId();
		}
		return showId;
	}

	public long getGiftTotal() {
		long giftTotal = 0;
		if (mShow != null) {
			giftTotal = mShow.getGiftTotal();
		}
		return giftTotal;
	}

	public long getGiftMine() {
		long giftMine = 0;
		if (mShow != null) {
			giftMine = mShow.getGiftMine();
		}
		return giftMine;
	}

	/**
	 * Applies counts supplied from outside without telling callbacks or the service, unlike
	 * giveGift. It needs mShow and the views from onCreateView. A positive total shows the number,
	 * zero hides it, and any gift of the user's own disables the heart.
	 */
	public void updateGiftView(long giftTotal, long giftMine) {
		mShow.setGiftTotal(giftTotal);
		mShow.setGiftMine(giftMine);
		if (mShow.getGiftTotal() > 0) {
			mTextPriseCount.setText("" + mShow.getGiftTotal());
			mTextPriseCount.setVisibility(View.VISIBLE);
		} else {
			mTextPriseCount.setVisibility(View.GONE);
		}

		if (mShow.getGiftMine() > 0) {
			mImageHeartView.setEnabled(false);
		} else {
			mImageHeartView.setEnabled(true);
		}
	}

	public int getShowStatus() {
		int status = 0;
		if (mShow != null) {
			status = mShow.getStatus();
		}
		return status;
	}

	public boolean isImageDownloading() {
		return mImageDownloading;
	}

	public void stopImageDownloading() {
		mImageDownloading = false;
	}

	/**
	 * mEnableEdit comes from the arguments and mEnableDelete is worked out in onCreateView.
	 * Together they decide whether the option icon appears and which items the option dialog
	 * lists.
	 */
	private boolean mEnableEdit = false;
	private boolean mEnableDelete = false;

	private ImageView mImageShow;
	private ImageView mImageOption;
	private ImageButton mImageBtnReview;
	private LinearLayout mLayoutPriseView;
	private TextView mTextRingtoneName;
	private MarqueeTextView mTextCreator;
	private TextView mTextTime;
	private TextView mTextPriseCount;
	private ImageButton mImageHeartView;

	/**
	 * Bitmap currently shown in mImageShow; this fragment recycles it when replacing it and at
	 * teardown.
	 */
	private Bitmap mBitmap = null;

	/**
	 * Kept so that a new gift request starts only when no earlier one from this fragment is still
	 * pending.
	 */
	private GiveGiftTask mGiveGiftTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();

		// Any failure while reading the arguments, including a null arguments bundle, is swallowed
		// and leaves the defaults. mShow can therefore stay null, and the view then falls back to
		// its empty state.
		try {
			mComeFromEventList = getArguments().getBoolean(
					EXTRA_COME_FROM_EVENT_LIST);

			if (getArguments().containsKey(EXTRA_EVENT_ID)) {
				mEventId = getArguments().getLong(EXTRA_EVENT_ID);
			}

			mEnableEdit = getArguments().getBoolean(EXTRA_ENABLE_EDIT);

			// An empty or malformed JSON string leaves mShow null.
			String showJosnString = getArguments().getString(EXTRA_SHOW);
			if (!TextUtils.isEmpty(showJosnString)) {
				try {
					mShow = new ShowParser().parse(new JSONObject(
							showJosnString));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The bind is made whether or not a show was parsed, and it is undone in onDestroy.
		Intent serviceIntent = new Intent(mContext, FileService.class);
		mContext.bindService(serviceIntent, mServiceConn,
				Service.BIND_AUTO_CREATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View templateView = inflater.inflate(R.layout.template_show_fragment,
				null);

		// Reset on every view creation so the result reflects the current login state and show.
		mEnableDelete = false;
		if (mShow == null) {
			mEnableEdit = false;
		} else {
			// own show not from the event list, or an unpublished show (status 1)
			if (!mComeFromEventList && GlobalManager.hasLogined()
					&& mShow.getCreator() != null
					&& mShow.getCreator().getId() > 0
					&& (mShow.getCreator().getId() == GlobalManager.getUid())
					|| mShow.getStatus() == 1) {
				mEnableDelete = true;
			}
		}

		// The option icon is visible only when at least one of edit or delete is allowed.
		mImageOption = (ImageView) templateView
				.findViewById(R.id.image_show_option);
		mImageOption.setOnClickListener(this);
		if (mEnableEdit || mEnableDelete) {
			mImageOption.setVisibility(View.VISIBLE);
		} else {
			mImageOption.setVisibility(View.GONE);
		}

		mImageShow = (ImageView) templateView
				.findViewById(R.id.image_show);

		// The image width is the screen width less the padding on both sides and a windage. For
		// example, a 1080 px screen with 24 px padding and 8 px windage gives 1080 - 48 - 8 = 1024
		// px.
		int padding = getResources().getDimensionPixelSize(
				R.dimen.my_show_fragment_image_padding_right);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int windage = getResources().getDimensionPixelSize(R.dimen.round_image_width_windage);
		int mImageWidth = dm.widthPixels - padding * 2 - windage;
		
		LinearLayout showInfoLayout = (LinearLayout) templateView.findViewById(R.id.layout_info_container);
		// The info container is measured unconstrained only to learn its natural height, which is
		// added to the width so the image also reaches under the info strip. For example, a 1024
		// px width and a 120 px info height give a 1144 px tall image.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                                                        View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                                                        View.MeasureSpec.UNSPECIFIED);
        showInfoLayout.measure(widthSpec, heightSpec);
        int layoutwidth = showInfoLayout.getMeasuredWidth();
        int layoutHeight = showInfoLayout.getMeasuredHeight();
        
        Log.i(TAG, "width:" + layoutwidth + " height:" + layoutHeight);
        
		int mImageHeigth = mImageWidth + layoutHeight;
		
		mImageShow.setLayoutParams(new FrameLayout.LayoutParams(mImageWidth, mImageHeigth));

		mImageBtnReview = (ImageButton) templateView
				.findViewById(R.id.image_btn_review);
		mImageBtnReview.setOnClickListener(this);

		mTextRingtoneName = (TextView) templateView
				.findViewById(R.id.text_ringtone);
		mTextCreator = (MarqueeTextView) templateView
				.findViewById(R.id.text_creator);
		mTextTime = (TextView) templateView.findViewById(R.id.text_time);
		mTextPriseCount = (TextView) templateView
				.findViewById(R.id.text_prise_count);
		mImageHeartView = (ImageButton) templateView
				.findViewById(R.id.image_prise);

		mLayoutPriseView = (LinearLayout) templateView
				.findViewById(R.id.layout_prise);

		if (mShow != null) {

			// A show with no server id that is also marked as none counts as not set, so it gets
			// the default image and the gift area is hidden.
			if (mShow.getId() < 1 && mShow.isNone()) { // 未设置秀
				try {
					setImageBitmap(ShowUtil.getDefaultShowImage(getActivity()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				mLayoutPriseView.setVisibility(View.GONE);

				// For the user's own unset show, the ringtone text shows the title of the system
				// default ringtone. The text is hidden when there is no such ringtone or its title
				// is empty.
				if (mShow.isMine()) {
					Ringtone systemRingtone = RingtoneToolkit
							.getDefaultRingtone(mContext);
					if (systemRingtone != null) {
						final String title = systemRingtone.getTitle(mContext);

						if (!TextUtils.isEmpty(title)) {
							mTextRingtoneName.setText(mContext
									.getString(R.string.ringtone_title)
									+ title);
							mTextRingtoneName.setVisibility(View.VISIBLE);
						} else {
							mTextRingtoneName.setText("");
							mTextRingtoneName.setVisibility(View.GONE);
						}
					} else {
						mTextRingtoneName.setText("");
						mTextRingtoneName.setVisibility(View.GONE);
					}

					mTextTime.setText(Utils.getContext().getString(
							R.string.have_not_make_mine_show));
				} else {
					mTextRingtoneName.setVisibility(View.GONE);

					mTextTime.setText(Utils.getContext().getString(
							R.string.have_not_make_contact_show));
				}
			} else { // "查看"模式
				// Status 1 turns the gift counter into an orange publish label and hides the
				// heart. Both the label and the gift area then call the publish callback, which
				// does nothing while no callback is set.
				if (mShow.getStatus() == 1) { // 如果未确定
					mTextTime.setText(Utils.getContext().getString(
							R.string.unpublish_show));
					mLayoutPriseView.setVisibility(View.VISIBLE);
					float size = getResources().getDimension(
							R.dimen.publish_text_size);
					mTextPriseCount.setTextSize(size);
					mTextPriseCount.setTextColor(getResources().getColor(
							R.color.orange));
					mTextPriseCount.setText(getString(R.string.publish_title));
					mTextPriseCount.setVisibility(View.VISIBLE);
					mTextPriseCount.setOnClickListener(this);
					mImageHeartView.setVisibility(View.GONE);

					mLayoutPriseView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mShow != null && mPublishShowCallback != null) {
								mPublishShowCallback.publish(mShow);
							}
						}
					});

					mTextPriseCount.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mShow != null && mPublishShowCallback != null) {
								mPublishShowCallback.publish(mShow);
							}
						}
					});

				} else { // 已确定

					// Published shows display their creation time and the current gift count.
					mTextTime.setText(DateFormater.getTime(mShow
							.getCreateTime()));
					mLayoutPriseView.setVisibility(View.VISIBLE);
					if (mShow.getGiftTotal() > 0) {
						mTextPriseCount.setText("" + mShow.getGiftTotal());
						mTextPriseCount.setVisibility(View.VISIBLE);
					} else {
						mTextPriseCount.setVisibility(View.GONE);
					}

					if (mShow.getGiftMine() > 0) {
						mImageHeartView.setEnabled(false);
					} else {
						mImageHeartView.setEnabled(true);
					}

					// Gifting passes a chain of checks, and only a saved show (id > 0) the user
					// has not gifted yet qualifies. A logged-out user goes to LoginActivity, a
					// user without a nickname goes to NameActivity, and a missing network gives a
					// toast. Otherwise the server request starts if none is pending, and the
					// counts on screen change at once without waiting for the result.
					mLayoutPriseView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mShow != null && mShow.getGiftMine() == 0
									&& mShow.getId() > 0) { // 自己未给秀送过花
								if (GlobalManager.hasLogined()) {
									if (GlobalManager.hasNickname()) {
										if (HttpToolkit
												.getActiveNetWorkName(mContext) == null) {
											Utils.displayToast(
													R.string.unfound_net_work,
													Toast.LENGTH_SHORT);
										} else {
											if (mGiveGiftTask == null
													|| mGiveGiftTask.getStatus() == AsyncTask.Status.FINISHED) {
												mGiveGiftTask = new GiveGiftTask(
														mShow.getId());
												mGiveGiftTask.execute();
											}

											// Counts shown before the server answers: for example,
											// total 5 and mine 0 become 6 and 1. Mine is capped at
											// 1, matching the check that the user has not gifted
											// yet.
											long giftTotal = mShow
													.getGiftTotal() + 1;
											long giftMine = mShow.getGiftMine() + 1;
											if (giftMine > 1) {
												giftMine = 1;
											}
											giveGift(giftTotal, giftMine);
										}
									} else { // 首次登陆要设置昵称
										Intent intent = new Intent(
												getActivity(),
												NameActivity.class);
										startActivity(intent);
									}
								} else {
									Intent intent = new Intent(mContext,
											LoginActivity.class);
									startActivity(intent);
								}
							}
						}
					});
					// Same flow as the gift-area listener above, so tapping the heart or the area
					// behaves the same.
					mImageHeartView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mShow != null && mShow.getGiftMine() == 0
									&& mShow.getId() > 0) { // 自己未给秀送过花
								if (GlobalManager.hasLogined()) {
									if (GlobalManager.hasNickname()) {
										if (HttpToolkit
												.getActiveNetWorkName(getActivity()) == null) {
											Utils.displayToast(
													R.string.unfound_net_work,
													Toast.LENGTH_SHORT);
										} else {
											if (mGiveGiftTask == null
													|| mGiveGiftTask.getStatus() == AsyncTask.Status.FINISHED) {
												mGiveGiftTask = new GiveGiftTask(
														mShow.getId());
												mGiveGiftTask.execute();
											}

											long giftTotal = mShow
													.getGiftTotal() + 1;
											long giftMine = mShow.getGiftMine() + 1;
											if (giftMine > 1) {
												giftMine = 1;
											}

											giveGift(giftTotal, giftMine);
										}
									} else { // 首次登陆要设置昵称
										Intent intent = new Intent(
												getActivity(),
												NameActivity.class);
										startActivity(intent);
									}
								} else {
									Intent intent = new Intent(getActivity(),
											LoginActivity.class);
									startActivity(intent);
								}
							}
						}
					});
				}

				// A show whose video is the bundled default gets the default image. Otherwise the
				// image URL decides between remote and local loading, and with no image URL
				// nothing is loaded.
				if (!TextUtils.isEmpty(mShow.getVideoUrl())
						&& mShow.getVideoUrl().equals("default_show.mp4")) {
					try {
						setImageBitmap(ShowUtil
								.getDefaultShowImage(getActivity()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (!TextUtils.isEmpty(mShow.getImageUrl())) {
					BitmapToolkit bt = new BitmapToolkit(
							BitmapToolkit.DIR_SHOW_IMAGE, mShow.getImageUrl(),
							"", "");

					String imageUrl = mShow.getImageUrl().toLowerCase();
					// Only "http:" and "https:" URLs count as remote. Anything else is loaded as a
					// local path, and the default image is used if that fails.
					if (imageUrl.startsWith("http:") || imageUrl.startsWith("https:")) { // 网络图片
						// The MD5 of the URL is sent to FileService as the file id for the
						// download.
						String md5 = FileToolkit.calculateMd5(mShow
								.getImageUrl());
						if (bt.isExist()) { // 图片已在本地
							Bitmap bmp = null;
							try {
								// A cached image is decoded downscaled, with 320 and 480 as the
								// size arguments, to limit memory use. An OutOfMemoryError is
								// caught like any other failure and ends in a toast.
								bmp = BitmapToolkit.ShrinkBitmap(
										bt.getAbsolutePath(),
										320,
										480);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (bmp != null) {
								setImageBitmap(bmp);
							} else {
								Utils.displayToast(R.string.load_image_failed,
										Toast.LENGTH_SHORT);
								Log.i(TAG, "load local bitmap failed: path:"
										+ bt.getAbsolutePath());
							}
						} else { // 本地无此图片，发送下载请求
							// When the file is not cached, FileService runs the download and the
							// image stays empty here; isImageDownloading tells the host that a
							// download was requested.
							mImageDownloading = true;

							Intent intent = new Intent(getActivity(),
									FileService.class);
							intent.putExtra("url", mShow.getImageUrl());
							intent.putExtra("fid", md5);
							intent.putExtra("name", "");
							intent.putExtra("cacheDirectory",
									FileToolkit.DIR_SHOW_IMAGE);
							intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
							getActivity().startService(intent);
						}
					} else {
						Bitmap imageBitmap = bt
								.loadLocalBitmap(mShow.getImageUrl());
						if (imageBitmap != null) {
							setImageBitmap(imageBitmap);
						} else {
							try {
								setImageBitmap(ShowUtil
										.getDefaultShowImage(getActivity()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Unlike the unset branch, an empty ringtone title here only blanks the text and
				// leaves its visibility untouched.
				if (!TextUtils.isEmpty(mShow.getRingtoneTitle())) {
					mTextRingtoneName.setText(getActivity().getString(
							R.string.ringtone_title) + mShow.getRingtoneTitle());
				} else {
					mTextRingtoneName.setText("");
				}

				long creatorUid = 0;
				String creatorName = "";
				if (mShow.getCreator() != null) {
					creatorUid = mShow.getCreator().getId();
					creatorName = mShow.getCreator().getName();
				}

				long ownerUid = 0;
				if (mShow.getOwner() != null) {
					ownerUid = mShow.getOwner().getId();
				}

				// The creator label appears only when a named creator differs from the owner. The
				// name is shortened by Utils.CutDisplayName and followed by a fixed suffix.
				if (creatorUid > 0 && creatorUid != ownerUid
						&& !TextUtils.isEmpty(creatorName)) {
					creatorName = Utils.CutDisplayName(creatorName);

					mTextCreator.setText(creatorName + "杰作");
					mTextCreator.setVisibility(View.VISIBLE);
				} else {
					mTextCreator.setVisibility(View.GONE);
				}
			}

		}

		Log.i(TAG, "showId:" + (mShow != null ? mShow.getId() : 0));

		return templateView;

	}

	/**
	 * Applies new gift counts to the show and to the counter views. Only when an
	 * UpdateGiftCountCallback is set does it report them to that callback and ask FileService to
	 * record them through ACTION_UPDATE_SHOW. It runs after a gift tap and from the service
	 * refresh listener.
	 */
	private void giveGift(long giftTotal, long giftMine) {
		mShow.setGiftTotal(giftTotal);
		mShow.setGiftMine(giftMine);
		if (mShow.getGiftTotal() > 0) {
			mTextPriseCount.setText("" + mShow.getGiftTotal());
			mTextPriseCount.setVisibility(View.VISIBLE);
		} else {
			mTextPriseCount.setVisibility(View.GONE);
		}

		if (mShow.getGiftMine() > 0) {
			mImageHeartView.setEnabled(false);
		} else {
			mImageHeartView.setEnabled(true);
		}

		// update gift
		if (mUpdateGiftCountCallback != null) {
			mUpdateGiftCountCallback.updateGiftCount(mShow.getId(), giftTotal,
					giftMine);

			Intent intent = new Intent(Utils.getContext(), FileService.class);
			intent.setAction("com.dorviria.show.ACTION_UPDATE_SHOW");
			intent.putExtra("show_id", mShow.getId());
			intent.putExtra("gift_total", giftTotal);
			intent.putExtra("gift_mine", giftMine);
			Utils.getContext().startService(intent);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets this fragment take part in the host's options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume show_id" + (mShow != null ? mShow.getId() : 0));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both preview branches open PreviewActivity. A show with id > 0 also carries its id, its
		// gift counts and the whole show serialized by ShowParser.
		case R.id.image_btn_review:
			if (mShow != null) {
				// For an unset show, the preview is filled with the logged-in user's phone and
				// nickname and with the path and title of the system default ringtone.
				if (mShow.isNone()) { // 无秀
					StatisticsUtils.logEvent(Utils.getContext(),"my_show_preview");
					Intent intent = new Intent(getActivity(),
							PreviewActivity.class);
					if (GlobalManager.hasLogined()) {
						intent.putExtra("phone", GlobalManager.getMobile());
						intent.putExtra("name", GlobalManager.getNickname());
					}

					Uri uri = RingtoneToolkit.getDefaultRingtoneUri(getActivity());
					String filePath = RingtoneToolkit.getAudioFilePath(
							getActivity(), uri);

					Ringtone ringtone = RingtoneToolkit.getDefaultRingtone(getActivity());

					intent.putExtra("ringtone_path", filePath);
					if (ringtone != null) {
						intent.putExtra("ringtone_name",
								ringtone.getTitle(getActivity()));
					}

					if (mShow.getId() > 0) { // 新秀，后台已保存
						intent.putExtra("show_id", mShow.getId());
						intent.putExtra("prise_count", mShow.getGiftTotal());
						intent.putExtra("prise_mine", mShow.getGiftMine());
						try {
							intent.putExtra("show", new ShowParser()
									.toJSONObject(mShow).toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if (mEventId > 0) {
						intent.putExtra(EXTRA_EVENT_ID,
								mEventId);
					}

					startActivity(intent);
				} else { // 已设置的秀
					if (mShow.isXiaoMi()) {
						StatisticsUtils.logEvent(Utils.getContext(),"xiaomi_show_preview");
					} 

					Intent intent = new Intent(getActivity(),
							PreviewActivity.class);
					if (mShow.getOwner() != null) {
						// For the user's own show while logged in, only the user's name is sent.
						// For any other owner, the owner's name and phone are sent, with the
						// mobile number used when phone is empty. With no owner, neither is sent.
						if (mShow.isMine() && GlobalManager.hasLogined()) { // 仅显示自己的仅自己可以见到的，如phone
							intent.putExtra("name", GlobalManager.getName());
						} else {
							intent.putExtra("name", mShow.getOwner().getName());
						
							String phone = mShow.getOwner().getPhone();
							if (TextUtils.isEmpty(phone)) {
								phone = mShow.getOwner().getMobile();
							}
							if (!TextUtils.isEmpty(phone)) {
								intent.putExtra("phone", phone);
							}
						}
					}

					intent.putExtra("video_url", mShow.getVideoUrl());
					intent.putExtra("image_url", mShow.getImageUrl());
					if (!TextUtils.isEmpty(mShow.getRingtoneUrl())) {
						// An "http:" or "https:" ringtone is passed as a URL to fetch, and anything
						// else as a local path.
						if (mShow.getRingtoneUrl().toLowerCase().startsWith("http:")
								|| mShow.getRingtoneUrl().toLowerCase().startsWith("https:")) {
							intent.putExtra("ringtone_url",
									mShow.getRingtoneUrl());
						} else {
							intent.putExtra("ringtone_path",
									mShow.getRingtoneUrl());
						}
					}
					intent.putExtra("ringtone_mime", mShow.getRingtoneMime());
					intent.putExtra("ringtone_name", mShow.getRingtoneTitle());
					intent.putExtra("label", mShow.getLabel());

					if (mShow.getId() > 0) { // 新秀，后台已保存
						intent.putExtra("show_id", mShow.getId());
						intent.putExtra("prise_count", mShow.getGiftTotal());
						intent.putExtra("prise_mine", mShow.getGiftMine());
						try {
							intent.putExtra("show", new ShowParser()
									.toJSONObject(mShow).toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					startActivity(intent);
				}
			}

			break;
		case R.id.image_show_option:
			showOptionDialog();
			break;
		}

	}

	/**
	 * The view is cleared before the old bitmap is recycled so it never draws a recycled bitmap.
	 * The new bitmap then belongs to this fragment until the next replacement or teardown recycles
	 * it.
	 */
	private void setImageBitmap(Bitmap bmp) {
		mImageShow.setImageBitmap(null);

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		mBitmap = bmp;

		mImageShow.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mImageShow.setImageBitmap(mBitmap);
	}

	/**
	 * The service connection is bound in onCreate and unbound in onDestroy. The gift-refresh
	 * listener is added on connect and removed on disconnect or in onDestroy, so it lives only while the service
	 * is bound.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		// Held so the disconnect path can remove the listener from the same service instance it
		// was added to.
		FileService fileService = null;

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (fileService != null) {
				fileService.removeShowRefreshGiftListener(mRefreshShowGiftListener);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			FileService.LocalBinder localBinder = (FileService.LocalBinder) service;
			fileService = localBinder.getService();
			fileService.addShowRefreshGiftListener(mRefreshShowGiftListener);
		}
	};

	/**
	 * Receives gift counts from FileService for any show and applies them only when the id is
	 * positive and matches this fragment's show.
	 */
	private FileService.IRefreshShowGiftListener mRefreshShowGiftListener = new FileService.IRefreshShowGiftListener() {
		@Override
		public void onRrefresh(long showId, long giftTotal, long giftMine) {
			Log.i(TAG, "showId:" + showId + " giftTotal:" + giftTotal
					+ " giftMine:" + giftMine);
			if (showId > 0 && mShow != null && showId == mShow.getId()) {
				giveGift(giftTotal, giftMine);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");

		try {
			// Unbinding is wrapped because it throws if the bind never took effect. mContext is
			// cleared after it. Unbinding does not call onServiceDisconnected, so the listener is
			// removed here first.
			mServiceConn.onServiceDisconnected(null);
			mContext.unbindService(mServiceConn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mContext = null;

		if (mImageShow != null) {
			mImageShow.setImageBitmap(null);
		}

		// mBitmap may already be null here if onDestroyView released it first.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * Callbacks the host sets for gift counts, publishing, editing and deleting. While one is null
	 * its action has no effect beyond this fragment's own views.
	 */
	public interface UpdateGiftCountCallback {
		public void updateGiftCount(long showId, long giftTotal, long giftMine);
	}

	public interface PublishShowCallback {
		public void publish(Show show);
	}

	public interface EditShowCallback {
		public void edit(Show show);
	}

	public interface DeleteShowCallback {
		public void delete(Show show);
	}

	public interface OnItemClickListener {
		public void onClick(int position);
	}

	private UpdateGiftCountCallback mUpdateGiftCountCallback = null;

	public void setUpdateGiftCountCallback(
			UpdateGiftCountCallback updateGiftCountCallback) {
		this.mUpdateGiftCountCallback = updateGiftCountCallback;
	}

	private PublishShowCallback mPublishShowCallback = null;

	public void setPublishShowCallback(PublishShowCallback publishShowCallback) {
		this.mPublishShowCallback = publishShowCallback;
	}

	private DeleteShowCallback mDeleteShowCallback = null;

	public void setDeleteShowCallback(DeleteShowCallback deleteShowCallback) {
		this.mDeleteShowCallback = deleteShowCallback;
	}

	private EditShowCallback mEditShowCallback = null;

	public void setEditShowCallback(EditShowCallback editShowCallback) {
		this.mEditShowCallback = editShowCallback;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i(TAG, "onDestroyView");

		// Releases the bitmap together with the view; if the view is created again, onCreateView
		// loads the image again.
		if (mImageShow != null) {
			mImageShow.setImageBitmap(null);
		}

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

	}

	private void showOptionDialog() {
		final String editOption = getString(R.string.edit_history_show);
		final String deleteOption = getString(R.string.delete_history_show);
		final String[] types;
		// The item list follows the two enable flags, and a tapped item is matched by its label
		// text rather than its position. With neither flag set, no dialog opens.
		if (mEnableEdit && mEnableDelete) {
			types = new String[] { editOption, deleteOption };
		} else if (mEnableEdit) {
			types = new String[] { editOption };
		} else if (mEnableDelete) {
			types = new String[] { deleteOption };
		} else {
			return;
		}

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.options));
			builder.setItems(types, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String optionItem = "";
					// An index outside the list leaves optionItem empty, so the tap does nothing.
					try {
						optionItem = types[whichButton];
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!TextUtils.isEmpty(optionItem)) {
						if (optionItem.equals(editOption)) {
							if (mEditShowCallback != null) {
								mEditShowCallback.edit(mShow);
							}
						} else if (optionItem.equals(deleteOption)) {
							// Delete always asks for confirmation first, while edit goes straight
							// to the callback.
							showDeleteConfirmDialog();
						}
					}
				}
			});

			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDeleteConfirmDialog() {

		String message = Utils.getContext().getString(R.string.delete_history_show_tip);
		// Unpublished shows (status 1) get their own warning text.
		if (mShow != null && mShow.getStatus() == 1) {
			message = Utils.getContext().getString(R.string.delete_unpublish_show_tip);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_history_show);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mDeleteShowCallback != null) {
							mDeleteShowCallback.delete(mShow);
						}
					}
				});
		builder.show();
	}

	/**
	 * Posts one gift for showId to the server. doInBackground returns null on success or an error
	 * message otherwise, and onPostExecute shows that message as a toast.
	 */
	private class GiveGiftTask extends AsyncTask<String, Void, String> {

		private long showId = 0;
		private String error = "";

		public GiveGiftTask(long showId) {
			this.showId = showId;
		}

		@Override
		protected String doInBackground(String... params) {
			// Starts as null so a successful run returns nothing to show.
			error = null;

			String url = RequestUrl.CALLSHOW_GIVE_GIFT;

			HttpToolkit http = new HttpToolkit(url);

			try {
				// The body is an object holding the show id and a gift array with a single entry
				// of id 1 and num 1.
				JSONObject paramJson = new JSONObject();
				paramJson.put("id", showId);

				JSONArray giftArray = new JSONArray();
				JSONObject giftJson = new JSONObject();
				giftJson.put("id", 1);
				giftJson.put("num", 1);
				giftArray.put(giftJson);
				paramJson.put("gift", giftArray);

				int code = http.DoPost(paramJson);

				String response = http.GetResponse();
				Log.i("TimeLineAdapter", "code=" + code + " response:"
						+ response);

				// On success, ShowManager's updateGiftCount runs only while the fragment still
				// holds the same show, whereas updateShowGiftCount and the event update use
				// mShow's counts as they are at that moment.
				if (code == HttpToolkit.SERVER_SUCCESS) {
					if (mShow != null && mShow.getId() == showId) {
						ShowManager.GetInstance().updateGiftCount(mShow);
					}

					ShowManager.GetInstance().updateShowGiftCount(mShow);

					if (mEventId > 0 && mShow != null) {
						EventManager.GetInstance().updateGift(mEventId, showId,
								mShow.getGiftTotal(), mShow.getGiftMine());
					}
				} else {
					// The error text comes from the response's "error" field. If the body is not
					// JSON, the raw body is used, and if that is empty a fixed retry message is
					// used; for example, a plain-text body becomes the toast itself.
					try {
						JSONObject root = new JSONObject(response);
						error = root.optString("error");
					} catch (JSONException e) {
						if (!TextUtils.isEmpty(response)) {
							error = response;
						}
					}

					if (TextUtils.isEmpty(error)) {
						error = "请求异常，请重试";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a network failure, is reported by its message, or by
				// the same fixed text when the message is empty.
				error = TextUtils.isEmpty(e.getMessage()) ? "请求异常，请重试" : e
						.getMessage();
			}
			return error;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means success, so no toast is shown.
			if (result != null && !TextUtils.isEmpty(error)) {
				Utils.displayToast(error, Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

}
