package com.alvoria.kaixinbaby.richtext;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.alvoria.kaixinbaby.emotion.SpannableStringUtil;
import com.alvoria.kaixinbaby.richtext.view.BaseRichTextView;
import com.alvoria.kaixinbaby.richtext.view.LocationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * A rich text: the pieces of a rich-JSON string, drawn into one styled text for a TextView.
 * <p>
 * Rich JSON is an array of piece objects:
 * {"c":"..."} is text (the form the leaves read as content[0].c), where "[name]" smileys and emoji
 * codes show as pictures; {"type":"location"} is the location mark. A piece of another type shows
 * its "c", if any.
 * A single piece object is read as an array of one, and any other string (one that is not an
 * array of objects or an object) is read as plain text.
 */
public class RichTextViewHolder {

	private ArrayList<BaseRichTextView> mViewList = new ArrayList<BaseRichTextView>();
	private CharSequence mDrawnText;

	public RichTextViewHolder() {
	}

	/**
	 * A null or empty string gives an empty text.
	 */
	public static RichTextViewHolder createFromJSONString(String jsonString) {
		RichTextViewHolder holder = new RichTextViewHolder();
		if (jsonString == null || jsonString.length() == 0) {
			return holder;
		}
		Object json = JSONValue.parse(jsonString);
		if (json instanceof List && isPieceList((List<?>) json)) {
			for (Object piece : (List<?>) json) {
				holder.addPiece(piece);
			}
		} else if (json instanceof Map) {
			holder.addPiece(json);
		} else {
			holder.mViewList.add(new TextPiece(jsonString));
		}
		return holder;
	}

	public static RichTextViewHolder createFromRawString(String rawString) {
		RichTextViewHolder holder = new RichTextViewHolder();
		if (rawString != null && rawString.length() > 0) {
			holder.mViewList.add(new TextPiece(rawString));
		}
		return holder;
	}

	private static boolean isPieceList(List<?> list) {
		for (Object piece : list) {
			if (!(piece instanceof Map)) {
				return false;
			}
		}
		return true;
	}

	private void addPiece(Object piece) {
		Map<?, ?> map = (Map<?, ?>) piece;
		Object type = map.get("type");
		if (LocationView.TYPE.equals(type)) {
			mViewList.add(new LocationView());
		} else {
			Object text = map.get("c");
			if (text != null) {
				mViewList.add(new TextPiece(text.toString()));
			}
		}
	}

	/**
	 * The pieces, in order; changing the list makes the next render draw again.
	 */
	public ArrayList<BaseRichTextView> getViewList() {
		mDrawnText = null;
		return mViewList;
	}

	/**
	 * Draws ahead of time, so that renderTextView only has to set the text.
	 */
	public void performDraw(Context context) {
		int imageSize = (int) (18 * context.getResources().getDisplayMetrics().scaledDensity);
		mDrawnText = draw(context, imageSize);
	}

	public void renderTextView(TextView textView) {
		if (mDrawnText == null) {
			mDrawnText = draw(textView.getContext(), (int) (textView.getTextSize() * 1.2f));
		}
		textView.setText(mDrawnText);
	}

	private CharSequence draw(Context context, int imageSize) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (BaseRichTextView view : mViewList) {
			view.draw(context, builder, imageSize);
		}
		return builder;
	}

	@SuppressWarnings("unchecked")
	public String toJsonString() {
		JSONArray array = new JSONArray();
		for (BaseRichTextView view : mViewList) {
			array.add(view.toJson());
		}
		return array.toJSONString();
	}

	/**
	 * Plain text with smileys and emoji codes.
	 */
	private static class TextPiece extends BaseRichTextView {
		private String mText;

		public TextPiece(String text) {
			mText = text;
		}

		@Override
		public void draw(Context context, SpannableStringBuilder builder, int imageSize) {
			builder.append(SpannableStringUtil.getSpannableText(context, mText, imageSize));
		}

		@Override
		public Object toJson() {
			HashMap<String, Object> json = new HashMap<String, Object>();
			json.put("c", mText);
			return json;
		}
	}
}
