// Stand-in for the NeoForge loader, which no registry here serves: starts a mod as the loader does.
package net.neoforged.fml;

import net.minecraft.locale.Language;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

public final class ModLoader {
    private ModLoader() {}

    /**
     * Constructs the mod's @Mod class, registers on the game bus each of its nested classes that is
     * an @EventBusSubscriber of that mod id, and reads the mod's language file.
     */
    public static void load(Class<?> modClass) throws ReflectiveOperationException {
        String modId = modClass.getAnnotation(Mod.class).value();
        modClass.getConstructor().newInstance();
        // Scans nested classes only; NeoForge scans the whole mod.
        for (Class<?> nested : modClass.getDeclaredClasses()) {
            EventBusSubscriber subscriber = nested.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId)) {
                NeoForge.EVENT_BUS.register(nested);
            }
        }
        Language.load(modId);
    }
}
