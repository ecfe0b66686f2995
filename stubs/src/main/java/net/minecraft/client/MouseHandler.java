// Stand-in for Minecraft's MouseHandler: the cursor position (gui coordinates) and whether the mouse is grabbed.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;
    private double x = -1;
    private double y = -1;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }

    /** Moves the cursor, e.g. over a widget to see its tooltip in the next frame. */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
