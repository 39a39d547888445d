package net.prilavia.cache

import java.nio.file.Path

// The local caches folder, under the working directory.
public val CACHES_DIRECTORY: Path = Path.of("caches")
