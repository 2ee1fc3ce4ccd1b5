// Stand-in for net.minecraft.ResourceLocationException, written from the mod's calls.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
