/*
 * Reports whether a requested scan uses exactly the configured scope: equal owner sets, where null
 * matches only null, and the same Downloads and hidden-item flags.
 */
package com.brivanix.zapyasyncai;

import java.util.Objects;
import java.util.Set;

/** Pure scope equality check. */
final class MediaStoreScanScope {
    private MediaStoreScanScope() {}

    static boolean matches(Set<String> configuredOwners,
                           boolean configuredIncludeDownloads,
                           boolean configuredIncludeHidden,
                           Set<String> ownerFilter,
                           boolean includeDownloads,
                           boolean includeHidden) {
        return Objects.equals(configuredOwners, ownerFilter)
                && configuredIncludeDownloads == includeDownloads
                && configuredIncludeHidden == includeHidden;
    }
}
