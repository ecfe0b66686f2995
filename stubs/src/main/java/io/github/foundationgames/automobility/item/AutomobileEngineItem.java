// Stand-in for Automobility's AutomobileEngineItem: an engine as an item.
package io.github.foundationgames.automobility.item;

import io.github.foundationgames.automobility.automobile.AutomobileEngine;

public class AutomobileEngineItem extends AutomobileComponentItem<AutomobileEngine> {
    public AutomobileEngineItem(Properties properties) {
        super(properties, AutomobilityItems.COMPONENT_ENGINE, AutomobileEngine.BOOTSTRAP);
    }
}
