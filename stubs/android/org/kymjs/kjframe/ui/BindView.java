/*
 * Stand-in for the KJFrame framework's BindView annotation, written from this app's callers:
 * KJActivity sets the field to the view whose id is the rid class's (R.id's) field named idName, and
 * with click = true makes the activity the view's click listener.
 */
package org.kymjs.kjframe.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindView {

	/** Name of the id field in rid. */
	String idName();

	/** The class holding the ids, e.g. R.id.class. */
	Class<?> rid();

	/** Whether clicks on the view go to the activity's widgetClick. */
	boolean click() default false;
}
