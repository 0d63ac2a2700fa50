/*
 * Lets the user tick several friends and hands the picked set back to KBUgcSendFragment.
 * mPickedList arrives through onCome under the Bewith_Comein_UgcSend code and is keyed by uid.
 * Each row wrapper reads its checked flag from that map in preProcess, and a tap on the row or on
 * its check button updates both the flags and the map. The tick button in the navigation bar pops
 * back to KBUgcSendFragment, passing the map as data under the UgcSend_Backto_Bewith code.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.CommunicationCode;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragment;
import com.overtake.base.OTFragmentActivity;

import java.util.HashMap;

public class KBSelectMultiFriendFragment extends KBSelectFriendFragmentBase {
	
	/**
	 * Picked friends keyed by uid, each mapped to the friend's raw JSON. onCome must set it before
	 * rows are preprocessed or toggled, because both use it directly.
	 */
	private HashMap<String, KXJson> mPickedList;

	@Override
	protected void initialize(ViewGroup view) {
		super.initialize(view);
		setBarButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (getContext() != null)
				{
					// Packs the picked map for KBUgcSendFragment, targeting the
					// fragment_push_space container; popToFragment then returns to that screen.
					OTFragmentActivity.CommunicationPacket protocol = OTFragmentActivity.CommunicationPacket.createProtocol(KBSelectMultiFriendFragment.this, KBUgcSendFragment.class,
							R.id.fragment_push_space, mPickedList,
							CommunicationCode.UgcSend_Backto_Bewith.getValue(), true);
					getContext().popToFragment(protocol);
				}
			}
		}, R.drawable.common_button_tick, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);

		viewContainer.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only rows with a non-negative adapter id are handled, and the row view's tag is
				// expected to hold the InnerItemHolder that bound it.
				if (id >= 0) {
					Controller.InnerItemHolder itemHolder = (Controller.InnerItemHolder)view.getTag();
					toggleCheck(itemHolder.getHoldingItemWrapper());
				}
			}

		});
	}
	
	/**
	 * Flips every row with the same uid, not just the tapped one, so a friend listed under both
	 * recent and friends stays in step; for example, a uid shown at positions 1 and 5 flips both
	 * rows. The map is then updated from the tapped entry's new flag, and the list is redrawn.
	 */
	private void toggleCheck(Controller.InnerItemDataWrapper entity) {

		String uid = entity.getRawData().getStringForKey("uid");
		for (int i = 0; i < mViewManager.getCount(); ++i) {
			Controller.InnerItemDataWrapper row = (Controller.InnerItemDataWrapper) mViewManager
					.getItem(i);
			if (row.getRawData()
					.getStringForKey("uid").equals(uid))
				row.toggleChecked();
		}
		if (entity.checked)
			mPickedList.put(uid, entity.getRawData());
		else
			mPickedList.remove(uid);
		mViewManager.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCome(OTFragmentActivity.CommunicationPacket protocol) {

		if (protocol.code == CommunicationCode.Bewith_Comein_UgcSend.getValue())
		{
			// Replaces the picked map with the caller's data; any other code leaves the map
			// unchanged.
			mPickedList = (HashMap<String, KXJson>) protocol.data;
		}
	}

	public class Controller extends SelectFriendListItemController {

		@Override
		public KBListViewItemDataWrapperBase createItemWrapper(int position,
				KXJson data) {
			return new InnerItemDataWrapper(position, data);
		}

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}

		public class InnerItemDataWrapper extends
				SelectFriendItemDataWrapper {
			/**
			 * The row's selection state, recomputed from mPickedList each time the row is
			 * preprocessed.
			 */
			public boolean checked = false;

			public InnerItemDataWrapper(int pos, KXJson data) {
				super(pos, data);
			}

			@Override
			public void preProcess() {
				super.preProcess();
				String uid = getRawData().getStringForKey("uid");
				checked = mPickedList.containsKey(uid);
			}

			public void toggleChecked() {
				checked = !checked;
			}
		}

		public class InnerItemHolder
				extends
				FriendSelectBaseItemHolder {

			@Override
			public View createView(LayoutInflater layoutInflater,
					SelectFriendItemDataWrapper data) {
				View initView = super.createView(layoutInflater, data);
				checkButton.setVisibility(View.VISIBLE);
				checkButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// getHoldingItemWrapper reads the wrapper bound at click time, so this
						// listener, set once in createView, follows the row as it is reused for
						// other items.
						toggleCheck(getHoldingItemWrapper());
					}
				});
				return initView;
			}

			@Override
			public void showHoldingItemWrapper() {
				super.showHoldingItemWrapper();
				updateCheckButton();
			}

			protected void updateCheckButton()
			{
				// The button's selected state mirrors the row's checked flag.
				checkButton.setSelected(getHoldingItemWrapper().checked);
			}
			
			@Override
			public InnerItemDataWrapper getHoldingItemWrapper()
			{
				return (InnerItemDataWrapper) mHoldingItemWrapper;
			}
		}
	}
	
	@Override
	protected SelectFriendListItemController createController()
	{
		return new Controller();
	}

}
