package com.peldato.artes.ihap.serialize;

/**
 * How the values of an IHAP call or reply travel. The ordinal is the first byte of every stream.
 */
public enum ProtocolType {
	/**
	 * Java serialization: the reader refuses a class whose serialVersionUID differs from its own.
	 */
	BINARY_HASH,
	/**
	 * Application objects field by field by name; unknown fields are skipped, missing ones keep
	 * their defaults.
	 */
	BINARY_FIELD
}
