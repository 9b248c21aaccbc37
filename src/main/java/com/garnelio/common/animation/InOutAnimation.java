package com.garnelio.common.animation;

import android.view.View;
import android.view.animation.AnimationSet;

/**
 * Subclasses supply the child animations. The constructor calls the abstract add methods before
 * the subclass constructor body runs, so subclass fields are not yet initialised inside them.
 */
public abstract class InOutAnimation extends AnimationSet {

	public enum Direction {
		IN, OUT
	}

	public enum Position {
		LEFT, RIGHT
	}

	public Direction direction;
	public Position position;

	/**
	 * Create an in-out animation. Several modes, can create in and out
	 * animation depend on the paramater direction, can add the animation to the
	 * left or right side depend on the paramater position.
	 * 
	 * @param direction
	 *            Indicate that the animations you are creating are in or out
	 *            animations.
	 * @param duration
	 *            Set duration to animations.
	 * @param views
	 *            The used views.
	 * @param position
	 *            Depict the position that your want to add animations.
	 */
	public InOutAnimation(Direction direction, long duration, View[] views, Position position) {
		// The child animations share this set's interpolator.
		super(true);
		this.direction = direction;
		this.position = position;
		// Exactly one of the four add methods runs, chosen by direction and position. A null
		// direction or position throws NullPointerException from the enum switch.
		switch (this.direction) {
			case IN:
				switch (this.position) {
					case LEFT:
						addLeftInAnimation(views);
						break;
					case RIGHT:
						addRightInAnimation(views);
						break;
					default:
						break;
				}
				break;
			case OUT:
				switch (this.position) {
					case LEFT:
						addLeftOutAnimation(views);
						break;
					case RIGHT:
						addRightOutAnimation(views);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// Set the duration of this animation and each of its child animations.
		this.setDuration(duration);
	}

	protected abstract void addLeftInAnimation(View[] views);

	protected abstract void addLeftOutAnimation(View[] views);

	protected abstract void addRightInAnimation(View[] views);

	protected abstract void addRightOutAnimation(View[] views);

}
