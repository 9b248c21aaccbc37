/*
 * Unchecked exception for a rejected DNS type, putting the value in its message.
 */
package com.zalrorix;

@SuppressWarnings("serial")
public class InvalidTypeException extends IllegalArgumentException {

	public InvalidTypeException(int type) {
		super("Invalid DNS type: " + type);
	}

}
