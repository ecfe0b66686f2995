package com.cynovio.powerworks.access;

/**
 * Rights a player can hold on a network. Each right owns one bit of the saved and synced masks,
 * so the bits must never change or be reused.
 */
public enum NetworkPermission {
    VIEW(1),
    OPERATE(1 << 1),
    MANAGE(1 << 2),
    CONSUME(1 << 3),
    SUPPLY(1 << 4);

    private final int bit;

    NetworkPermission(int bit) {
        this.bit = bit;
    }

    public int bit() {
        return bit;
    }
}
