/*
 * Lists the gameval types by which decoded names are grouped.
 */
package net.prilavia.cache.api.rs3

public enum class Rs3Gameval {
    INTERFACE,
    COMPONENT,
    VARBIT,
    SOUND,
}
