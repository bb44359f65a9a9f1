/*
 * Mutable holder pairing a saved wheel item's registry id with its encoded stack string; the
 * fields are public and assigned directly.
 */
package com.example.generichenshin.addon;

/** One saved wheel item: its id and the stack as Base64 of compressed NBT. */
public final class SavedItemEntry {
    public String itemId;
    public String b64;

    public SavedItemEntry(String itemId, String b64) {
        this.itemId = itemId;
        this.b64 = b64;
    }
}
