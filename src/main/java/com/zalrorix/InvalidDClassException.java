/*
 * Unchecked exception for a rejected DNS class, putting the value in its message.
 */
package com.zalrorix;

@SuppressWarnings("serial")
public class InvalidDClassException extends IllegalArgumentException {

	public InvalidDClassException(int dclass) {
		super("Invalid DNS class: " + dclass);
	}

}
