// Stand-in for the app's API server, part: the baoku tab: baoku/*, daily/* lottery, news/timeline.json.
package standin.api;

final class BaokuPart implements ApiServer.Part {

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		return null;
	}
}
