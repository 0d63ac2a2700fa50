// Stand-in for the app's API server, part: posting: action/add.json, action/multiphoto.json, album/*, lbs/getpois.json.
package standin.api;

final class PostsPart implements ApiServer.Part {

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		return null;
	}
}
