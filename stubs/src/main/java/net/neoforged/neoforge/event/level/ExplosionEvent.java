// Stand-in for NeoForge's ExplosionEvent with Detonate.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    /**
     * The level is dropped; NeoForge's event keeps it with the explosion.
     */
    protected ExplosionEvent(Level level) { }

    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entities;

        public Detonate(Level level, List<Entity> entities) {
            super(level);
            this.entities = entities;
        }

        public List<Entity> getAffectedEntities() { return entities; }
    }
}
