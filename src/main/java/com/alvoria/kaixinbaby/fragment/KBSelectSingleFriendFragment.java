/*
 * Reuses the friend picker to start a chat: after the base setup it retitles the screen and opens
 * KBChatFragment with the tapped friend's raw JSON.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alvoria.kaixinbaby.R;

public class KBSelectSingleFriendFragment extends KBSelectFriendFragmentBase {
	
	@Override
	protected void initialize(ViewGroup view) {
		super.initialize(view);
		setTitle(getString(R.string.select_friend_to_chat));
		viewContainer.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Rows with a negative id are skipped, and the position is passed straight to the
				// list manager to find the row.
				if (id >= 0) {
					SelectFriendListItemController.SelectFriendItemDataWrapper entity = 
						(SelectFriendListItemController.SelectFriendItemDataWrapper) mViewManager
								.getItem(position);
					KBChatFragment.show(getContext(), entity.getRawData());
				}
			}

		});
	}
}
