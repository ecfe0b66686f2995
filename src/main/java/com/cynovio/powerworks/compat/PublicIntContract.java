/*
 * Checks by reflection that a class exposes a public static final int with exactly the expected
 * value, and throws IllegalStateException otherwise.
 */
package com.cynovio.powerworks.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Exact handshake for provider-owned static integer constants. */
public final class PublicIntContract {
	private PublicIntContract() {
	}

	/**
	 * getField finds only public fields, inherited ones included. An Integer field fails the type
	 * test. A missing field or an access failure is wrapped with its cause, while a value mismatch
	 * throws directly.
	 */
	public static void require(Class<?> owner, String fieldName, int expected) {
		try {
			Field field = owner.getField(fieldName);
			if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())
					|| !Modifier.isFinal(field.getModifiers())
					|| field.getInt(null) != expected) {
				throw new IllegalStateException("Unsupported " + owner.getName() + "." + fieldName);
			}
		} catch (ReflectiveOperationException | LinkageError error) {
			throw new IllegalStateException("Cannot bind public integer contract " + fieldName, error);
		}
	}
}
