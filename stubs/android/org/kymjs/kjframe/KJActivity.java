/*
 * Stand-in for the KJFrame framework's KJActivity, written from this app's callers: onCreate calls
 * setRootView(), binds the @BindView fields, then calls initData() and initWidget(); clicks on views
 * bound with click = true go to widgetClick(View).
 */
package org.kymjs.kjframe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.lang.reflect.Field;

import org.kymjs.kjframe.ui.BindView;

public abstract class KJActivity extends FragmentActivity implements View.OnClickListener {

	/** This activity, for callers that need it as a Context from inner classes. */
	public Activity aty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aty = this;
		setRootView();
		bindViews();
		initData();
		initWidget();
	}

	/** Sets the content view. */
	public abstract void setRootView();

	public void initData() {
	}

	public void initWidget() {
	}

	/** Called for clicks on the views bound with click = true. */
	public void widgetClick(View v) {
	}

	@Override
	public void onClick(View v) {
		widgetClick(v);
	}

	/** Starts cls; the current screen stays open. */
	public void showActivity(Activity aty, Class<?> cls) {
		aty.startActivity(new Intent(aty, cls));
	}

	/** Starts the intent's screen; the current screen stays open. */
	public void showActivity(Activity aty, Intent it) {
		aty.startActivity(it);
	}

	/**
	 * Sets every @BindView field of this class and its superclasses up to KJActivity to the view
	 * whose id is the rid class's field named idName.
	 */
	private void bindViews() {
		for (Class<?> c = getClass(); c != KJActivity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				BindView bind = field.getAnnotation(BindView.class);
				if (bind == null) {
					continue;
				}
				try {
					int id = bind.rid().getField(bind.idName()).getInt(null);
					View view = findViewById(id);
					field.setAccessible(true);
					field.set(this, view);
					if (bind.click() && view != null) {
						view.setOnClickListener(this);
					}
				} catch (NoSuchFieldException | IllegalAccessException e) {
					throw new RuntimeException("cannot bind " + field.getName() + " to id " + bind.idName(), e);
				}
			}
		}
	}
}
