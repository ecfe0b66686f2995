// Stand-in for Automobility's registered-object handle: a value filled in at registration, read with require().
package io.github.foundationgames.automobility.util;

public final class Eventual<T> {
    private T value;

    public void set(T value) {
        this.value = value;
    }

    public T require() {
        if (value == null) throw new IllegalStateException("Automobility object not registered yet");
        return value;
    }
}
