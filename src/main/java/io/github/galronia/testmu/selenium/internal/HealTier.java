package io.github.galronia.testmu.selenium.internal;

/** Auto-heal tiers, handed to {@link HealCascade} by name. */
public enum HealTier {
    COORDINATE,
    VISION_QUERY,
    LIST_XPATHS
}
