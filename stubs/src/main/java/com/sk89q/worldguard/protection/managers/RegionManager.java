// Stand-in for WorldGuard's RegionManager: the regions of one world, saved as YAML.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.Yaml;

public final class RegionManager {
    private final String name;
    private final File file;
    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    public RegionManager(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() { return name; }

    public ProtectedRegion getRegion(String id) { return regions.get(id.toLowerCase(Locale.ROOT)); }

    /** Every region of the world, by id. */
    public Map<String, ProtectedRegion> getRegions() { return Map.copyOf(regions); }

    public void addRegion(ProtectedRegion region) { regions.put(region.getId(), region); }

    /**
     * Returns nothing and leaves every other region as it is, whereas WorldGuard's removeRegion
     * returns the removed regions and by default unsets this region as the parent of its children.
     */
    public void removeRegion(String id) { regions.remove(id.toLowerCase(Locale.ROOT)); }

    /** Writes every region (shape, priority, flags) to the world's regions.yml. */
    public void saveChanges() throws StorageException {
        Map<String, Object> out = new LinkedHashMap<>();
        regions.forEach((id, region) -> out.put(id, region.toMap()));
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.writeString(file.toPath(), new Yaml().dump(Map.of("regions", out)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StorageException("Couldn't write " + file, e);
        }
    }
}
