package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Base of the compose screen's widgets. A widget fills itself from its container layout, calls
 * onInit, and registers with KBUgcWidgetMan, which hands it the screen's data (onEnter), tells it
 * when a sibling takes focus (onSiblingShow) and, on submit, sends getValue under getKey.
 * <p>
 * onInit runs inside this constructor, before the subclass's field initializers: fields it sets
 * must have no initializer.
 */
public abstract class KBUgcWidget extends RelativeLayout {

	/** Merged into the "content" JSON; the value is a map of content fields. */
	public static final String SUBMIT_KEY_CONTENT = "content";
	/** The uploaded file. */
	public static final String SUBMIT_KEY_UFILE = "ufile";
	public static final String SUBMIT_KEY_BEWITH = "bewith";
	public static final String SUBMIT_KEY_OUTSITES = "outsites";
	public static final String SUBMIT_KEY_POIID = "poiid";
	public static final String SUBMIT_KEY_PRIVACY = "privacy";

	/** The view inflated from getContainerId. */
	protected View container;

	public KBUgcWidget(Context context) {
		super(context);
		setupWidget();
	}

	public KBUgcWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupWidget();
	}

	public KBUgcWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupWidget();
	}

	private void setupWidget() {
		container = LayoutInflater.from(getContext()).inflate(getContainerId(), this, false);
		addView(container);
		onInit();
		KBUgcWidgetMan.getInstance().addWidget(this);
	}

	/**
	 * The layout the widget shows.
	 */
	abstract int getContainerId();

	/**
	 * Finds the widget's views once the container is in place.
	 */
	abstract void onInit();

	/**
	 * True while the widget's value is not ready to be sent.
	 */
	public boolean blockSubmit() {
		return false;
	}

	/**
	 * The data the compose screen was opened with, possibly null.
	 */
	public void onEnter(Object object) {
	}

	/**
	 * Another widget took focus.
	 */
	protected void onSiblingShow() {
	}

	/**
	 * What is sent under getKey, or null to send nothing.
	 */
	public abstract Object getValue();

	public abstract String getKey();
}
