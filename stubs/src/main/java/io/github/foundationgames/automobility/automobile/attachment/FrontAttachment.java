// Stand-in for Automobility's front attachment: a part at the car's front that may supply the driving input.
package io.github.foundationgames.automobility.automobile.attachment;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import net.minecraft.world.entity.Entity;

public class FrontAttachment {
    /** True when this attachment, not the passenger, drives the car. */
    public boolean isProvidingAlternativeInputs(AutomobileEntity automobile, Entity passenger) {
        return false;
    }
}
