/*
 * Shows the user's past lottery prizes in a pull-to-refresh list and lets each entry be deleted. A
 * list manager, fed from the "KBLotteryData" category with the lottery list id, asks the inner
 * controller for data wrappers and view holders. Each wrapper formats its text once in preProcess;
 * each holder copies that text into its views and handles the delete button. The fragment asks for
 * the latest data when it starts and removes its observer when destroyed.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.datamodel.KBLotteryData;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;

import java.util.Date;

public class KBLotteryHistoryFragment extends IKFragment {

    private KBPtrListViewManager mListViewManager;

    private KBPtrListViewHolder mListViewContainer;

    @Override
    protected int getLayoutId() {
        return R.layout.common_listview;
    }

    @Override
    protected void initialize(ViewGroup viewGroup) {

        setTitle(getString(R.string.title_lottery_history));

        enableDefaultBackStackButton();

        KBLotteryHistoryFragment.InnerViewController controller = new KBLotteryHistoryFragment.InnerViewController();
        mListViewContainer = new KBPtrListViewHolder(getContext());
        // The manager owns paging and refresh and calls the controller for each row.
        mListViewManager =
                new KBPtrListViewManager(mListViewContainer, "KBLotteryData", DataIdType.Lottry_List, controller);
        viewGroup.addView(mListViewContainer.getContentView());
        mListViewManager.requestLatestData();
    }

    @Override
    public void onDestroy() {
        // Removes the manager's observer before the fragment goes, so later data replies are not
        // delivered to it.
        mListViewManager.clearObserver();
        super.onDestroy();
    }

    /**
     * Links the list manager to this screen's row types; the request hooks are left empty, so
     * loading is handled by the manager alone.
     */
    private class InnerViewController implements ObjectListViewController<KXJson> {

        @Override
        public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int index, KXJson data) {
            return new KBLotteryHistoryFragment.InnerViewController.InnerItemDataWrapper(index, data);
        }

        @Override
        public KBListViewItemViewHolderBase<KBLotteryHistoryFragment.InnerViewController.InnerItemDataWrapper> createItemHolder() {
            return new KBLotteryHistoryFragment.InnerViewController.InnerItemHolder();
        }

        @Override
        public void onRequestData(KBListDataProvider.RequestType requestType) {

        }

        @Override
        public void onRequestDataSucc() {
        }

        /**
         * Holds the row views built in createView; showHoldingItemWrapper later fills them from
         * whichever wrapper the holder is bound to.
         */
        private class InnerItemHolder
                extends KBListViewItemViewHolderBase<KBLotteryHistoryFragment.InnerViewController.InnerItemDataWrapper> {

            private TextView mContenTextView;

            private TextView mDesTextView;

            @Override
            public View createView(LayoutInflater inflater,
                    KBLotteryHistoryFragment.InnerViewController.InnerItemDataWrapper item) {

                ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.lottery_history_item, null);
                mContenTextView = (TextView)layout.findViewById(R.id.tv_lottery_item_content);
                mDesTextView = (TextView)layout.findViewById(R.id.tv_lottery_item_des);

                layout.findViewById(R.id.btn_lottery_history_item_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deltete();
                    }
                });

                return layout;
            }

            /**
             * Deletes the record by its "rid". The row it was asked for is taken out of the list when
             * the callback reports success.
             */
            private void deltete() {
                // Captured now because the holder may be bound to another row before the reply
                // arrives.
                final KBListViewItemDataWrapperBase item = mHoldingItemWrapper;
                KBLotteryData.delete(mHoldingItemWrapper
                        .getRawData().getStringForKey("rid"), new AfterRequestHandler() {
                    @Override
                    public void afterRequest(Boolean succeed, KXJson retRawData) {
                        if (Boolean.TRUE.equals(succeed)) {
                            mListViewManager.removeItem(item);
                        }
                    }
                });
            }

            @Override
            public void showHoldingItemWrapper() {
                mContenTextView.setText(
                        mHoldingItemWrapper.contentStr);
                mDesTextView.setText(
                        mHoldingItemWrapper.ctimeString);
            }
        }

        /**
         * Wraps one record and caches its display strings so they are built once, not each time a
         * row is bound.
         */
        private class InnerItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {

            public String contentStr;

            public String ctimeString;

            public InnerItemDataWrapper(int position, KXJson dataObj) {
                super(position, dataObj);
            }

            @Override
            public void preProcess() {

                // Puts the prize name into the item template.
                contentStr = String.format(getString(R.string.lottery_history_item_content),
                        getRawData().getStringForKey("name"));

                // Parses the record's "ctime" text into a Date so it can be shown in the shared
                // timestamp format.
                Date orgDate = KXTextUtil.parseDate(getRawData().getStringForKey("ctime"));

                ctimeString = KXTextUtil.formatTimestamp(orgDate.getTime());
            }
        }

    }

}
