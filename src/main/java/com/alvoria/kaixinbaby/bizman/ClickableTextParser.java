/*
 * Turns raw text into clickable text inside a TextView. parse runs a regular expression over the
 * string and lets a caller-supplied IParser convert each match into display text plus an attached
 * object. It substitutes that text and marks the substituted range with a ClickSpan carrying the
 * object. On a tap, ClickSpan forwards itself to the IClickSpan handler, which reads accessory to
 * learn which object was tapped. The singleton keeps no state between calls.
 */
package com.alvoria.kaixinbaby.bizman;

import android.graphics.Point;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用正则表达式解析并生成可点击字符串
 * 1. 根据所给正则表达式进行匹配遍历
 * 2. 对每个匹配的字符串进行处理（展示文字，绑定对象等）
 * 3. 处理匹配的字符串的点击事件
 */
public class ClickableTextParser {
    
    /////////////////////////////////////////////////////////////////////////////////////////
    /** 单例静态内部类申明 */
    private static class SingletonHolder {
        public final static ClickableTextParser INSTANCE = new ClickableTextParser();
    }

    /** 单例获取 */
    public static ClickableTextParser getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ClickableTextParser() {
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /** 解析结果 */
    public static class ParseResult {
        /**
         * 对正则表达式匹配出来的结果转化成为什么样的string便是信息展示的内容，本内容亦即真实string的一部分
         */
        public String content;
        /**
         * 对当前匹配结果处理后亦即对content关联的的对象，得到本对象后便可在点击时得到交互行为
         */
        public Object obj;
    }

    /**
     * 正则表达式的解析器。
     * 外部对parseMatch的重载可以达到正则表达式解析策略的变更
     */
    public interface IParser {
        /**
         * @param match 待解析的匹配项
         */
        public ParseResult parseMatch(String match);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // 点击展示部分
    
    /**
     * 讲一段txt中的某段文字（已处理）标记为可点击区域
     */
    public static class ClickSpan extends ClickableSpan {
        private IClickSpan mListener;
        public ClickSpan(IClickSpan listener) {
            mListener = listener;
        }
        /**
         * Set by parse to the ParseResult.obj of the match this span covers.
         */
        public Object accessory;
        @Override
        public void onClick(View widget) {
            // With a null listener, taps on the span are ignored.
            if (mListener != null) {
                mListener.onClick(this);
            }
        }
    }
    /** IClickSpan */
    public interface IClickSpan {
        /**
         * 处理点击事件
         * @param span IClickSpan.accessory即为之前所处理的obj，可以在ClickSpan中带出以便处理
         */
        public void onClick(ClickSpan span);
    }

    /**
     * @param textView 展示的textView
     * @param str 待处理字符串
     * @param pattern 正则表达式
     * @param parser 正则表达式的解析器
     * @param clickHandler 点击处理器
     * @note str为带有正则表达式的原始字符串，带有web格式，调用本parse则生成相应正则表达式解析的可显示内容
     * @return 处理好显示内容的string
     */
    public String parse(TextView textView, String str, String pattern, IParser parser, IClickSpan clickHandler) {
        // The pattern is compiled anew on every call.
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(str);
        ArrayList<Point> locations = new ArrayList<Point>();    //点击区域位置
        ArrayList<Object> accessories = new ArrayList<Object>();    //每个区域的解析附属数据
        StringBuffer sb = new StringBuffer();
        /* 解析正则表达式 */
        while (matcher.find()) {
            String found = matcher.group();
            ParseResult result = parser.parseMatch(found);  //custom prase
            // A match whose result lacks content or obj is skipped here, and the next
            // appendReplacement or appendTail copies it verbatim, so it stays in the output as
            // plain, unclickable text.
            if (result.content == null || result.obj == null) {
                continue;
            }
            // quoteReplacement stops $ and backslash in the display text from being read as group
            // references. appendReplacement copies the text since the previous match, then the
            // replacement, so the buffer ends exactly at the new text.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(result.content));//just fill the result, not append tail
            // Because the buffer ends at the new text, its range is [end - length, end). For input
            // 'hi @bob' with content 'Bob', the buffer becomes 'hi Bob', end is 6 and the range is
            // 3 to 6. The Point only serves as a (start, end) pair.
            int end = sb.length();
            int substart = end - result.content.length();
            locations.add(new Point(substart, end));
            accessories.add(result.obj);
        }
        // appendTail adds the text after the last match; without it the trailing part would be
        // lost.
        matcher.appendTail(sb);
        
        SpannableString retStr = SpannableString.valueOf(sb);
        /* 设置点击区域 */
        for (int i = 0; i < locations.size(); i++) {
            Point point = locations.get(i);
            ClickSpan clickSpan = new ClickSpan(clickHandler);
            clickSpan.accessory = accessories.get(i);
            retStr.setSpan(clickSpan, point.x, point.y,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        textView.setText(retStr);
        // LinkMovementMethod routes touches on the text to ClickableSpan.onClick; without it the
        // spans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        
        // The returned string is the plain display text, without the spans.
        return retStr.toString();
    }
}
