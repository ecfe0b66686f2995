// Stand-in for Automobility's component triple of a car, as the garage sees it.
package io.github.foundationgames.automobility.automobile;

import net.minecraft.core.Holder;

public record AutomobileComponents(Holder<AutomobileFrame> frame, Holder<AutomobileWheel> wheel,
        Holder<AutomobileEngine> engine) {
}
