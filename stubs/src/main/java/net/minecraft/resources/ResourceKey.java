// Stand-in for the game, which no registry here serves: the key of a registry entry, such as a dimension. Older code reads its identifier as
// location(), newer code as identifier().
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
    public static <T> ResourceKey<T> create(String id) {
        return new ResourceKey<>(ResourceLocation.parse(id));
    }

    public ResourceLocation identifier() {
        return location;
    }
}
