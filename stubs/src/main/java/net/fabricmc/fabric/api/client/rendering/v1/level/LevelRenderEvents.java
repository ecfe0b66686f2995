// Stand-in for Fabric API's LevelRenderEvents: hooks into the level render pass (fired by the client stand-in).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;

public final class LevelRenderEvents {
    public static final Event<StartMain> START_MAIN = EventFactory.createArrayBacked(StartMain.class,
            listeners -> context -> {
                for (StartMain listener : listeners) listener.startMain(context);
            });

    public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class,
            listeners -> context -> {
                for (CollectSubmits listener : listeners) listener.collectSubmits(context);
            });

    /** A listener returning false suppresses the vanilla outline; later listeners are then skipped. */
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = EventFactory.createArrayBacked(BeforeBlockOutline.class,
            listeners -> (context, outline) -> {
                for (BeforeBlockOutline listener : listeners) {
                    if (!listener.beforeBlockOutline(context, outline)) return false;
                }
                return true;
            });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface StartMain {
        void startMain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(LevelRenderContext context, BlockOutlineRenderState outline);
    }
}
