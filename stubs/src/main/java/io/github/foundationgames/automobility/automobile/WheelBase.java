// Stand-in for Automobility's WheelBase: where a frame's wheels sit.
package io.github.foundationgames.automobility.automobile;

public record WheelBase(WheelPos... wheels) {
    public enum WheelEnd { FRONT, BACK }
    public enum WheelSide { LEFT, RIGHT }
    public record WheelPos(double forward, double right, float scale, float yaw, WheelEnd end, WheelSide side) {}
}
