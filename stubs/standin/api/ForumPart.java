// Stand-in for the app's API server, part: the forum: bbs/*.
package standin.api;

final class ForumPart implements ApiServer.Part {

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		return null;
	}
}
