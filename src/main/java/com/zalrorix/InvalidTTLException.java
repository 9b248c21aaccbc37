/*
 * Unchecked exception for a rejected DNS TTL, putting the value in its message.
 */
package com.zalrorix;

@SuppressWarnings("serial")
public class InvalidTTLException extends IllegalArgumentException {

	public InvalidTTLException(long ttl) {
		super("Invalid DNS TTL: " + ttl);
	}

}
