/*
 * Builds the compose bar shown under a chat: it inflates its layout, wires a commit button, the
 * keyboard's send action and a text watcher, and lets the user switch between the soft keyboard
 * and an emotion panel. mCurrentInputType records which of the two is active, and isShowing
 * records whether the bar has been opened since the last hide(). Picking a smiley or emoji inserts
 * its code at the caret of the KXEditText, and the delete key removes a whole "[...]" code or one
 * character through the editor's input connection. The registered InputBoxHandler gets the raw
 * text on commit and the trimmed text on every change.
 */
package com.alvoria.kaixinbaby.chat;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.emotion.EmojiDrawableUtil;
import com.alvoria.kaixinbaby.emotion.SmileArray;
import com.alvoria.kaixinbaby.emotion.SpannableStringUtil;
import com.alvoria.kaixinbaby.util.KBViewUtils;

/**
 * 聊天界面下面的输入框
 *
 */
public class InputBox extends LinearLayout {

	/**
	 * 当前Chatting_Edit_View中有两种显示内容：文字和表情        
	 * text代表文字 
	 * emotion代表表情
	 */
	public static enum InputType {
		text, emotion
	};

	/**
	 * Typed as KXEditText so that addChar and the stored input connection can be used for emotion
	 * insert and delete.
	 */
	protected KXEditText mEditTextView = null;
	private Button     mCommitButton = null;
	private EmotionPanel emotionPanel = null;//表情面板
	private LinearLayout emotionPanelContainer = null;//表情面板容器
	private InputType mCurrentInputType;
	private ImageButton mChangeInputButton;
	/**
	 * Set by toggleShow and showLast and cleared only by hide(); while it is true, showLast does
	 * nothing.
	 */
	private boolean isShowing = false;
	private InputBoxHandler mInputBoxHandler;

	public interface InputBoxHandler {
		void onCommit(String content);

		void onTextChange(String content);
	}

	public InputBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setView();
	}

	public InputBox(Context context) {
		super(context);
		setView();
	}
	
	/**
	 * The context must be an Activity, because it is cast so that the window's soft input mode can
	 * be set to adjust-resize.
	 */
	private final void setView() {
		inflate(getContext(), R.layout.compose_input_box, this);
		
		mCurrentInputType = InputType.text;
		// 为了解决listview和EditText冲突问题
		((Activity) getContext()).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mCommitButton = (Button) findViewById(R.id.btn_input_box);
        // Sends the full, untrimmed text; setOnClickSendButtonListener replaces this listener, and
        // onCommit then no longer fires.
        mCommitButton.setOnClickListener(
        		new View.OnClickListener() {
        			
	        		public void onClick(View v) {
	        			if(mInputBoxHandler != null){
	        				mInputBoxHandler.onCommit(getEditViewContent());
	        			}
	        		}
        		});
        
        //键盘动作为发送时，触发提交按钮
        mEditTextView = (KXEditText)findViewById(R.id.ev_input_box);
        mEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			public final boolean onEditorAction(TextView txtViewv, int actionId, KeyEvent keyEv) {
				boolean handled = false;
				// Returning true consumes the action so the keyboard does not also handle it.
				if(actionId == EditorInfo.IME_ACTION_SEND){
					// Going through performClick lets the send key use whatever listener the
					// button holds at that moment.
					mCommitButton.performClick();
					handled = true;
				}
				return handled;
			}
        });
        mEditTextView.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View touchView, MotionEvent touchEvent) {
				// Returns false, so the EditText still takes the touch for focus and caret
				// placement after the panel closes.
				hideEmotionPanel();
				return false;
			}
        	
        });
        mEditTextView.addTextChangedListener(new ChatTextWatcher());
        
		//-- 表情面板及切换按钮
		emotionPanelContainer = (LinearLayout) findViewById(R.id.view_input_box_emotion_panel);
		// Built in code and attached to the container only while shown; hiding removes it instead
		// of changing its visibility.
		emotionPanel = new EmotionPanel(getContext());
		emotionPanel.setOnclickSmileListener(new OnClickSmileListener());
		emotionPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		mChangeInputButton = (ImageButton) findViewById(R.id.chatting_switch);
        mChangeInputButton.setOnClickListener(
        		new View.OnClickListener() {
        			
        			public void onClick(View v) {
        				toggleShow();
        			}
        		});
	}
	
	public void setInputBoxHandler(InputBoxHandler inputBoxHandler){
		mInputBoxHandler = inputBoxHandler;
	}
	
	/**
	 * 显示表情面板
	 */
	private void showEmotionPanel(){
        // addView throws if the child already has a parent, so the panel is added only when it is
        // attached nowhere.
        if(emotionPanelContainer.indexOfChild(emotionPanel) == -1 
        		&& emotionPanel.getParent() == null){
        	emotionPanelContainer.addView(emotionPanel);
        }
	}
	
	private void hideEmotionPanel(){
        if(emotionPanelContainer.indexOfChild(emotionPanel) != -1){
        	emotionPanelContainer.removeView(emotionPanel);
        }
	}
	
	/**
	 * Resets to text mode, so a later showLast opens the keyboard rather than the panel.
	 */
	public void hide(){
		isShowing = false;
		mCurrentInputType = InputType.text;
		hideEmotionPanel();
		mChangeInputButton.setImageResource(R.drawable.type_face_btn);
		KBViewUtils.hideInputMethod(getContext(), mEditTextView);
		((Activity) getContext()).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	/**
	 * 切换显示内容，
	 * 这里变量mCurrentInputType表示当前显示内容，
	 * 如果当前显示表情，点击切换按钮时切回文字输入并把按钮图标改为表情图标；
	 * 否则显示表情面板并把按钮图标改为键盘图标。
	 */
	private void toggleShow(){
		
		isShowing = true;
		if (mCurrentInputType == InputType.emotion) {// 当前是显示表情，切换为显示文字输入
			mCurrentInputType = InputType.text;

			hideEmotionPanel();
			
			mChangeInputButton.setImageResource(R.drawable.type_face_btn);
			mEditTextView.requestFocus();
			KBViewUtils.showInputMethod(getContext(), mEditTextView);
		} else {			
			mCurrentInputType = InputType.emotion;
				
			showEmotionPanel();
			
			mChangeInputButton.setImageResource(R.drawable.type_keyboard_btn);
			// Focus stays on the field while the keyboard is hidden, so a picked emotion is
			// inserted at its caret.
			mEditTextView.requestFocus();
			KBViewUtils.hideInputMethod(getContext(), mEditTextView);
		}
	}
	
	/**
	 * Does nothing if the bar is already open; otherwise it reopens the panel or the keyboard
	 * according to mCurrentInputType.
	 */
	public void showLast(){
		if(!isShowing){
			isShowing = true;
			if(mCurrentInputType == InputType.emotion){
				showEmotionPanel();
				mEditTextView.requestFocus();
				KBViewUtils.hideInputMethod(getContext(), mEditTextView);
			}else{
				hideEmotionPanel();				
				mEditTextView.requestFocus();
				KBViewUtils.showInputMethod(getContext(), mEditTextView);
			}
		}		
	}
	
	/**
	 * 使光标的选择项删除num个字符
	 * @param num
	 */
	private void deleteChar(int num){
		// Each pass sends a DEL press and release through the connection KXEditText stored, which
		// removes one character before the caret.
		for(int i=0;i<num;i++){
			mEditTextView.getInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        	mEditTextView.getInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		}
	}
	
	/**
	 * 
	 * 点击表情的回调事件，点击表情后这里的index是表情的索引，用来在[]的集合中取出表情的名字，
	 * 然后把[]放到mEditTextView中，mEditTextView的setText会给表情[]加上表情的效果
	 */
	private class OnClickSmileListener implements EmotionPanel.OnEmotionClickHandler {
		@Override
		public final void onClickSmile(final EmotionPanel.EmotionType type, final int index,final String code) {
			final KXEditText edittext = mEditTextView;
			// A system smiley is inserted as its SmileArray name in brackets; any exception, such
			// as an index past the array, is caught and nothing is inserted.
			if (type == EmotionPanel.EmotionType.system) {
						try {
							String smileName = SmileArray.getSmiles(getContext())[index];
							String smileText = "[" + smileName + "]";
							edittext.addChar(smileText);
						} catch (Exception ex) {
						}
			} else if(type == EmotionPanel.EmotionType.emoji){
				try {
					String emojiStr = EmojiDrawableUtil.getCodeList(getContext())[index];
					edittext.addChar(emojiStr);
				} catch (Exception ex) {
				}
			} else {// 其他类型：删除末尾的一个表情或一个字符
				// Only the text before the caret is tested; Math.max turns a selection start of -1
				// into an empty prefix.
				String old_text = getEditViewContent().substring(0, Math.max(0, mEditTextView.getSelectionStart()));
				// With "ab]" there is no "[", so the else branch removes one character.
				if (old_text.endsWith("]") && old_text.lastIndexOf("[") != -1) {
					int start = old_text.lastIndexOf("[");
					// Deletes from the last "[" to the cursor, e.g. "ab[xy]" has length 6 and "[" at
					// 2, so 4 characters go.
					deleteChar(old_text.length()-1-start+1);
				} else {
					deleteChar(1);
				}
			}
		}
	}
	
	private class ChatTextWatcher implements TextWatcher {

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}

		@Override
		public final void onTextChanged(CharSequence s, int start,int before, int count) {

		}

		@Override
		public final void afterTextChanged(Editable s) {
			// Content is trimmed, so whitespace-only text does not enable the button. Empty
			// content disables it again.
			String content = s.toString().trim();
			if(!TextUtils.isEmpty(content)){
				mCommitButton.setEnabled(true);
			} else {
				mCommitButton.setEnabled(false);
			}
			// The handler gets the trimmed text, so "  hi " arrives as "hi".
			if(mInputBoxHandler != null){
				mInputBoxHandler.onTextChange(content);
			}
		}
	}
	
	public void setOnClickSendButtonListener(View.OnClickListener listener){
		mCommitButton.setOnClickListener(listener);
	}
	
	/**
	 * 设置编辑栏的字符串
	 * @param sChattingContent 字符串
	 */
	public final void setChattingContent(String sChattingContent) {
		// A null or empty argument leaves the current text in place instead of clearing it.
		if (sChattingContent != null && sChattingContent.length() > 0) {
			// 设置字符串并判断是否需要显示表情
			if (mEditTextView != null) {
				mEditTextView.setText(sChattingContent);
				SpannableStringUtil.showSpannableText(mEditTextView);//设置EditText的样式
				// Puts the caret after the last character so that typing continues at the end.
				mEditTextView.setSelection(mEditTextView.getText().length());//设置选择区域
			}
		}
	}

	public final String getEditViewContent(){
		String str = "";
		if (mEditTextView != null) {
			str = mEditTextView.getText().toString();
		}
		return str;
	}

	/**
	 * 
	 * @param maxSizeInput 最大输入字数
	 */
	public final void initChatEditText(int maxSizeInput){
		// Replaces any filters already set, which caps the field at maxSizeInput characters.
		InputFilter[] filter = {new InputFilter.LengthFilter(maxSizeInput)};
		mEditTextView.setFilters(filter);
	}

	public final void clear(){
		// The IME's composing region is dropped first; setText("") then fires the watcher, which
		// disables the commit button.
		mEditTextView.clearComposingText();
        mEditTextView.setText("");
	}
	
	public void setHint(String hintText){
		mEditTextView.setHint(hintText);
	}
	
	public EditText getEditText(){
		return mEditTextView;
	}
}
