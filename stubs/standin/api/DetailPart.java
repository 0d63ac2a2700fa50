// Stand-in for the app's API server, part: a post's detail: action/item.json, comment/*, gifts and pokes, delete and report.
package standin.api;

final class DetailPart implements ApiServer.Part {

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		return null;
	}
}
