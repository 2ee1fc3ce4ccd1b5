// Stand-in for net.minecraft.resources.ResourceLocation, written from the mod's calls.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

/**
 * Unlike the game's class, adds toDisplayName, built from the last path segment split on
 * underscores, so blocks/oak_log gives Oak Log and doubled underscores add no empty word.
 */
public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!valid(namespace, false) || !valid(path, true)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses "ns:path"; without a colon the namespace is minecraft. */
    public ResourceLocation(String id) {
        this(namespaceOf(id), id.substring(id.indexOf(':') + 1));
    }

    private static String namespaceOf(String id) {
        int colon = id.indexOf(':');
        return colon >= 1 ? id.substring(0, colon) : DEFAULT_NAMESPACE;
    }

    private static boolean valid(String s, boolean path) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** tryParse: null instead of an exception. */
    public static ResourceLocation m_135820_(String id) {
        try {
            return new ResourceLocation(id);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    /** Display name from the path: "diamond_sword" -> "Diamond Sword". */
    public String toDisplayName() {
        StringBuilder sb = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (!word.isEmpty()) {
                sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
