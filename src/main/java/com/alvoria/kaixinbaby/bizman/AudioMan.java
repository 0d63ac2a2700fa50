/*
 * Keeps one app-wide slot for the audio play view in use, so installing a new view first calls
 * clear() on the previous one and only the newest view stays referenced.
 */
package com.alvoria.kaixinbaby.bizman;

import com.alvoria.kaixinbaby.ugc.KBAudioPlayViewAbstract;

/**
 * 音频播放全局管理器。
 * @note 音频在多个地方播放，故全局目前只允许一个音频文件播放
 * @note 但是音频的交互控制全逻辑部分在KBAudioPlayViewAbstract的子类中，
 * 这样允许动态变化
 * @note 父类指针不拥有对象，类似weak指针
 */
public class AudioMan {
    
    /** 单例静态内部类 */
    private static class SingletonHolder {
        public final static AudioMan INSTANCE = new AudioMan();
    }

    /** 单例获取 */
    public static AudioMan getInstance() {
        return SingletonHolder.INSTANCE;
    }

    //////////////////////////////////////////////////////////////////////

    private KBAudioPlayViewAbstract mAudioPlayView;
    /**
     * Passing null clears the current view and leaves the slot empty.
     */
    public void setAudioPlayView(KBAudioPlayViewAbstract view) {
        if (mAudioPlayView != null) {
            mAudioPlayView.clear();
            mAudioPlayView = null;
        }
        mAudioPlayView = view;
    }

}
