/*
 * A text field that re-applies emotion styling after text is inserted or pasted, and keeps the
 * input connection the keyboard last opened so that InputBox can send key events through it.
 */
package com.alvoria.kaixinbaby.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.alvoria.kaixinbaby.emotion.SpannableStringUtil;

/**
 * 如果软键盘上的设置，要在xml中添加
 *         android:imeOptions="actionDone"
 *         android:inputType="text"
 *         android:singleLine="true"
 *         产生的效果是设置为text
 *         
 * 表情部分文字颜色变化，要给给Edit添加android:textColor; 并要设置一下spannableStr的颜色
 */
public class KXEditText extends EditText{
	/**
	 * Stays null until the system calls onCreateInputConnection.
	 */
	private InputConnection inputConnection = null;
	
	public KXEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KXEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KXEditText(Context context) {
		super(context);
	}

	final public InputConnection getInputConnection(){
		return inputConnection;
	}
	
	/**
	 * Replaces the selection with addStr, restyles it, then puts the caret after the insert; with
	 * "abc" selected from 1 to 2 and "[x]" added, the text becomes "a[x]c" and the caret ends at
	 * 4.
	 */
	final public void addChar(String addStr) {
		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();
		StringBuffer textBuffer = new StringBuffer(getText());
		setText(textBuffer.substring(0, selStart) + addStr + textBuffer.substring(selEnd, textBuffer.length()));
		setText(SpannableStringUtil.showSpannableText(this));
		setSelection(addStr.length() + selStart);
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		
		boolean handled = super.onTextContextMenuItem(id);
		if(id == android.R.id.paste){
			int priorStart = getSelectionStart();
			// setText resets the selection, so the caret read just after the paste is put back.
			setText(SpannableStringUtil.showSpannableText(this));
			setSelection(priorStart);
		}
		
		return handled;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs){
		InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
		this.inputConnection = inputConnection;
		return inputConnection;
	}
	
}
