// Stand-in for the app's API server, part: messages and chat: news/list.json, message/*, and the chat host long poll.
package standin.api;

final class ChatPart implements ApiServer.Part {

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		return null;
	}
}
