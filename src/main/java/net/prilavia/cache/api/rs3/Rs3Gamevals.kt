package net.prilavia.cache.api.rs3

// The decoded gameval names, keyed by type and then by id.
public class Rs3Gamevals(
    public val names: Map<Rs3Gameval, Map<Int, String>>,
)
