package io.github.galronia.testmu.selenium.internal;

import java.util.List;

/**
 * Outcome of a {@link HealCascade} hit: relocated selectors, or viewport coordinates [x, y] for a
 * COORDINATE hit, with the frame info to use and the tier that answered.
 */
public record HealResult(List<Selector> selectors, List<Object> frameInfo, int[] coordinates, String tierUsed) {
}
