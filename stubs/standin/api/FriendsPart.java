// Stand-in for the app's API server, part: friends: friend/*, plat/* invites, news/timelineonlyfriend.json, user/create.json.
package standin.api;

final class FriendsPart implements ApiServer.Part {

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		return null;
	}
}
