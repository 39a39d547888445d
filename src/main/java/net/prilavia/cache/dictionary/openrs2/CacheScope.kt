package net.prilavia.cache.dictionary.openrs2

// A scope of the OpenRS2 archive, with its segment in the archive's URLs.
public enum class CacheScope(
    public val segment: String,
) {
    RuneScape("runescape"),
}
