/*
 * Runs the lottery screen: a wheel of prize icons that spins, a count of remaining draws, and a
 * scrolling line of recent winners. On start it loads the prize list, draws one icon per prize
 * around the wheel, and maps each prize id to its entry. A tap on the button starts the spin at
 * once and sends the draw request; the reply picks where the wheel will stop. When the wheel
 * stops, a dialog shows the result and the button is freed. A separate data task fills the marquee
 * once its request succeeds.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.kaixinbaby.datamodel.KBDailyLotteryRecordList;
import com.alvoria.kaixinbaby.datamodel.KBLotteryData;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.ui.MarqueeTextView;
import com.alvoria.sdk.utils.FancyDialog;
import com.alvoria.sdk.utils.KXJson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class KBLotteryFragment extends IKFragment {

    private ViewGroup mItemContainer;

    private Button mBeginLotteryButton;

    /**
     * Remaining draws, taken from "leftTimes" in both the prize-list reply and each draw reply;
     * zero until the prize list arrives.
     */
    private int mLeftTimes = 0;

    private TextView mBottomTextView;

    /**
     * Sizes in background units at a scale of 1; they are multiplied by the density-based ratio
     * when icons are placed.
     */
    private static final int IMG_OFFSET_TOP = 25;

    private static final int IMG_SIZE = 140;

    private static final int BG_WIDTH = 497;

    private static final int BG_HEIGHT = 497;

    /**
     * Milliseconds for one full linear turn while waiting for the draw result.
     */
    private static final long DURATION_PER_ROUND_WHEN_KEEP_ROTATE = 150;

    private static final int ROUND_BEFORE_KEEP_ROTATE = 4;

    /**
     * Full turns added to the final slowing spin before it reaches the target angle.
     */
    private static final int ROUND_BEFORE_STOP = 10;

    /**
     * Linear turns that always run before a pending stop is honoured, so even a fast reply spins
     * for at least 5 × 150 = 750 ms.
     */
    private static final int MIN_ROUND_WHEN_KEEP_ROTATE = 5;

    /**
     * Values of a prize's "type" field that onRollStop treats specially.
     */
    private static final int Type_PrizeTypeScore = 0;

    private static final int Type_PrizeTypeOneMoreTime = 3;

    private static final int Type_PrizeTypeNone = 4;

    /**
     * Prize from the last draw; null means the draw failed, and onRollStop then only releases the
     * lock.
     */
    private KXJson mAwardItemJson;

    /**
     * True from a tap that starts a spin until onRollStop runs, so taps during a spin are ignored.
     */
    private boolean mLock = false;

    /**
     * Maps each prize "lid" to its entry, which also carries the "index" added here, so a draw
     * reply's lid gives the stop position.
     */
    private HashMap<String, KXJson> mConfigDataHashMap;
    
    private MarqueeTextView _marqueeTextView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_lottery;
    }

    @Override
    protected void initialize(ViewGroup viewGroup) {

        setTitle(getString(R.string.title_lottery));
        
        _marqueeTextView = (MarqueeTextView)viewGroup.findViewById(R.id.textview);
        
        enableDefaultBackStackButton();

        mBeginLotteryButton = (Button)viewGroup.findViewById(R.id.btn_lottery_begin);
        mBeginLotteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRoll();
            }
        });

        mBottomTextView = (TextView)viewGroup.findViewById(R.id.tv_lottey_bottom);

        viewGroup.findViewById(R.id.btn_lottery_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragmentToPushStack(KBLotteryHistoryFragment.class, null, false);
            }
        });

        mItemContainer = (ViewGroup)viewGroup.findViewById(R.id.ly_lottery_container);

        mRotater = new Rotater();

        // The reply may come after the fragment has left its screen, so views are only built and
        // the tip only refreshed while a context exists.
        KBLotteryData.getConfigList(new AfterRequestHandler() {
            @Override
            public void afterRequest(Boolean succeed, KXJson retRawData) {
                if (!Boolean.TRUE.equals(succeed)) {
                    return;
                }
                KXJson data = retRawData.getJsonForKey("data");
                mLeftTimes = data.getIntForKey("leftTimes");
                KXJson lotteryJson = data.getJsonForKey("lottery");

                // Scale from background units to pixels; a density of 2 gives 1, so the 497-unit
                // background is 497 px.
                float ratio = KBLocalDisplay.SCREEN_DENSITY / 2;

                mConfigDataHashMap = new HashMap<String, KXJson>();

                for (int index = 0; index < lotteryJson.count(); index ++) {
                    KXJson item = lotteryJson.getJsonForIndex(index);
                    // The position in the list becomes the slot on the wheel, 60 degrees per slot.
                    item.putForKey("index", index);
                    mConfigDataHashMap.put(item.getStringForKey("lid"), item);
                    if (null != getContext()) {
                        ImageView imageView = new ImageView(getContext());
                        Matrix matrix = new Matrix();

                        imageView.setScaleType(ImageView.ScaleType.MATRIX);

                        matrix.postScale(ratio, ratio);
                        // Scales the icon, centres it horizontally at the top of the background,
                        // then turns it about the centre by −60° per index. With ratio 1 the
                        // offset is (248 − 70, 25) = (178, 25) and the pivot is (248, 248); the
                        // halves use integer division.
                        matrix.postTranslate(BG_WIDTH / 2 * ratio - IMG_SIZE / 2 * ratio, IMG_OFFSET_TOP * ratio);
                        matrix.postRotate(60 * index * (-1), BG_WIDTH / 2 * ratio, BG_HEIGHT / 2 * ratio);
                        imageView.setImageMatrix(matrix);

                        ImageLoader.getInstance().displayImage(item.getStringForKey("icon"), imageView);

                        // Every icon view covers the whole background and differs only by its
                        // matrix, so the views stack into one wheel that turns as one.
                        imageView.setLayoutParams(new ViewGroup.LayoutParams((int) (BG_WIDTH * ratio),
                                (int) (BG_HEIGHT * ratio)));
                        mItemContainer.addView(imageView);
                    }

                }
                if (null != getContext()) {
                    updateBottomTip();
                }
            }
        }) ;
        // Shows the tip at once with zero draws; the prize-list callback redraws it with the real
        // count.
        updateBottomTip();

        // The winners list is fetched only the first time this runs. The fragment is registered as
        // an observer so requestSuccessForTask fires when the task finishes.
        if (null == _lotteryRecordList) {
            _lotteryRecordList = (KBDailyLotteryRecordList)KXDataManager.getInstance().getDataForCategory("KBDailyLotteryRecordList");
            KXRequestManager.getInstance().registerRequestObserver(this, _lotteryRecordList.getDataCategory());
        	KXDataTask task = KXDataTask.createTask(_lotteryRecordList.getDataCategory(), 0, 0);
        	KXRequestManager.getInstance().addTask(task);
        }
    }
    
    private KBDailyLotteryRecordList _lotteryRecordList;

    /**
     * Colours the count orange between grey prefix and suffix text. The spans are cut by lengths,
     * so with 12 draws numLength is 2 and the orange span covers those two digits.
     */
    private void updateBottomTip() {
        String preStr = getString(R.string.lottery_bottom_tip_pre) + " ";
        String postStr = " " + getString(R.string.lottery_bottom_tip_post);
        String bodyStr = preStr + mLeftTimes + postStr;
        SpannableString styledText = new SpannableString(bodyStr);
        int preLength = preStr.length();
        int postLength = postStr.length();
        int numLength = bodyStr.length() - preLength - postLength;

        styledText.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 0, preLength, 0);
        styledText.setSpan(new ForegroundColorSpan(Color.parseColor("#FF8C00")), preLength, preLength + numLength, 0);
        styledText.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), preLength + numLength, preLength + postLength + numLength, 0);
        mBottomTextView.setText(styledText, TextView.BufferType.SPANNABLE);
    }

    private Rotater mRotater;

    /**
     * Drives the wheel in three linked animations: speeding up in start, constant turns in
     * keepRotation, slowing down in stop. Each animation's end callback starts the next.
     * mStopDegree holds the current resting angle, so the next spin starts where the last one
     * stopped.
     */
    private class Rotater {
        private boolean mStop = false;
        private int mStopDegree = 0;
        private int mRoundWhenKeepRotaion = 0;
        private double mCriticalSpeed;

        public Rotater() {
        }

        public void start() {
            mRoundWhenKeepRotaion = 0;
            mStop = false;
            mCriticalSpeed = 2.4f;
            // The spin runs from the resting angle up to 1440°, which equals 0 modulo 360, so the
            // 0→360 loop that follows starts without a jump. The first spin covers 1440° in 1440 ×
            // 2 / 2.4 = 1200 ms; after a stop at index 2 it covers 1320° in 1100 ms.
            int degree = 1440 - mStopDegree;
            double duration = degree * 2 / mCriticalSpeed;
            RotateAnimation rotation =
                    new RotateAnimation(mStopDegree, mStopDegree + degree,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration((long)duration);
            rotation.setInterpolator(new AccelerateInterpolator());
            rotation.setFillAfter(true);
            rotation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    keepRotation();
                }
            });
            mItemContainer.clearAnimation();
            mItemContainer.startAnimation(rotation);
        }

        /**
         * Runs one 150 ms turn and queues itself again from its end callback. The chain ends only
         * once the minimum turns are done and stopAt has set mStop.
         */
        private void keepRotation() {
            RotateAnimation rotation =
                    new RotateAnimation(0, 360,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration(DURATION_PER_ROUND_WHEN_KEEP_ROTATE);
            rotation.setInterpolator(new LinearInterpolator());
            rotation.setFillAfter(true);
            rotation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mRoundWhenKeepRotaion++;

                    if (mRoundWhenKeepRotaion < MIN_ROUND_WHEN_KEEP_ROTATE) {
                        keepRotation();
                    } else {
                        if (mStop) {
                            stop();
                        } else {
                            keepRotation();
                        }
                    }
                }
            });

            mItemContainer.clearAnimation();
            mItemContainer.startAnimation(rotation);
        }

        private void stop() {
            // Runs from 0 because the last loop ended at 360. It ends at index × 60 plus ten full
            // turns, so the wheel settles with that prize at the top; fill-after holds the angle.
            // For index 2 this is 3720° over 3100 ms.
            int degree = mStopDegree + 360 * ROUND_BEFORE_STOP;
            double duration = degree * 2 / mCriticalSpeed;
            RotateAnimation rotation =
                    new RotateAnimation(0, degree,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration((long)duration);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.setFillAfter(true);
            rotation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    onRollStop();
                }
            });
            mItemContainer.clearAnimation();
            mItemContainer.startAnimation(rotation);
        }

        /**
         * Only records the target; stop() runs at the end of the current linear turn. A positive
         * angle turns the wheel clockwise, which undoes the icon's −60° × index turn.
         */
        public void stopAt(int index) {
            mStopDegree = index * 60;

            mStop = true;
        }
    }

    /**
     * Starts the animation before the request, so the wheel moves at once and the reply only picks
     * where it lands.
     */
    private void startRoll() {
        if (mLeftTimes <= 0) {
            FancyDialog.Builder builder = new FancyDialog.Builder(getContext());
            builder.setType(FancyDialog.FancyDialogType.NOTICE)
                    .setTitle(getString(R.string.lottery_no_more_chance))
                    .setYesBtnWord(getString(R.string.ok));
            builder.create().show();
        } else {
            if (!mLock) {
                mLock = true;
                mRotater.start();
                KBLotteryData.doLottery(new AfterRequestHandler() {
                    @Override
                    public void afterRequest(Boolean succeed, KXJson retRawData) {
                        if (!Boolean.TRUE.equals(succeed)) {
                            mAwardItemJson = null;
                            // On a failed draw the target becomes the current slot, so the wheel
                            // settles back where it began.
                            mRotater.stopAt(mRotater.mStopDegree / 60);
                            return;
                        }
                        KXJson data = retRawData.getJsonForKey("data");
                        mLeftTimes = data.getIntForKey("leftTimes");
                        mAwardItemJson = mConfigDataHashMap.get(data.getStringForKey("lid"));
                        // Throws if the reply's lid is not among the loaded prizes, because the
                        // lookup then returns null.
                        mRotater.stopAt(mAwardItemJson.getIntForKey("index"));
                    }
                });
            }
        }
    }

    /**
     * The lock is released at each exit, so after a null prize or a dialog the button works again.
     */
    private void onRollStop() {
        if (null == mAwardItemJson) {
            mLock = false;
            return;
        }
        int type = mAwardItemJson.getIntForKey("type");

        String msgStr = String.format(getString(R.string.lottery_prompt), mAwardItemJson.getStringForKey("name"));
        String buttonStr = getString(R.string.ok);
        DialogInterface.OnClickListener listener = null;

        // A free retry keeps the default prompt with the prize name; a "none" prize replaces the
        // message; points keep the plain OK button. Any other type gets a claim button.
        if (type == Type_PrizeTypeOneMoreTime) {
        } else if (type == Type_PrizeTypeNone){
            msgStr = getString(R.string.lottery_prompt_none);
        } else {
            if (type != Type_PrizeTypeScore) {
                buttonStr = getString(R.string.lottery_button_get_reward);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        KXRequestManager.getInstance().appendPublicArgs(params);
                        RequestParams requestParams=new RequestParams(params);
                        // Builds the claim page address from the configured "lottery_userinfo" URL
                        // plus the shared request arguments as its query string.
                        String url = KBConfigData.getInstance().getConfigData().getStringForKey("lottery_userinfo");
                        url=AsyncHttpClient.getUrlWithQueryString(url, requestParams);
                        KBWebViewFragment.show(getContext(), url, getString(R.string.lottery_webview_title));
                    }
                };
            }
        }
        FancyDialog.Builder builder = new FancyDialog.Builder(getContext());
        builder.setType(FancyDialog.FancyDialogType.NOTICE)
                .setTitle(msgStr)
                .setYesBtnWord(buttonStr);
        builder.setYesBtnListener(listener);
        builder.create().show();

        // mLeftTimes was already updated from the draw reply, so the tip now shows the new count.
        updateBottomTip();

        mLock = false;
    }

    /**
     * Joins each record's uid and prize name with a fixed Chinese phrase into one marquee line;
     * nothing is shown if "result" is absent.
     */
    @Override
	public void requestSuccessForTask(KXDataTask task) {
        KXJson dataJson = _lotteryRecordList.getKXJsonObjectForDataId(0);
        KXJson jsonArray = dataJson.getJsonForKey("result");
        if (null != jsonArray) {
            String marqueeText = "";
            for (int index = 0; index < jsonArray.count(); ++index) {
                KXJson record = jsonArray.getJsonForIndex(index);
                marqueeText += record.getStringForKey("uid") + "抽到了" + record.getStringForKey("name") + "。 ";
            }

            _marqueeTextView.setText(marqueeText);
        }
	}

}
