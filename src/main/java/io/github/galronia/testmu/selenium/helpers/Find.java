package io.github.galronia.testmu.selenium.helpers;

import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.List;
import java.util.logging.Logger;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Locator resolver helper. Tries each given locator in order and returns the first element found.
 */
public final class Find {

    private static final Logger LOG = Logger.getLogger(Find.class.getName());

    private Find() {}

    public static WebElement findElement(WebDriver driver, List<Selector> selectors) {
        return findElement(driver, selectors, null, true, null);
    }

    /**
     * Locator-first find. Autoheal is not implemented: if no locator resolves, the last exception
     * is rethrown. The {@code description} / {@code allowAutoheal} arguments only affect logging;
     * {@code searchRoot}, when given, is searched instead of the driver.
     */
    public static WebElement findElement(
            WebDriver driver,
            List<Selector> selectors,
            String description,
            boolean allowAutoheal,
            SearchContext searchRoot) {
        WebElement element = null;
        RuntimeException lastException = null;
        // When searchRoot is given, lookups are scoped to it instead of the whole page.
        SearchContext searchContext = searchRoot != null ? searchRoot : driver;

        LOG.info("Finding element...");
        // Order matters: the first locator that resolves wins and the rest are never tried.
        for (Selector selector : selectors) {
            By locator =
                    selector.isXPath()
                            ? By.xpath(selector.selector())
                            : By.cssSelector(selector.selector());
            try {
                element = searchContext.findElement(locator);
                LOG.info("Element found using locator: " + selector.selector());
                break;
            } catch (RuntimeException e) {
                // Only the latest failure is kept; earlier ones are dropped.
                lastException = e;
            }
        }
        if (element != null) {
            return element;
        }

        // Autoheal is only logged; the failure is rethrown below.
        if (description != null && !description.isEmpty() && allowAutoheal) {
            LOG.info("Element not found. Attempting autoheal with description: '" + description + "'");
        }
        if (lastException != null) {
            throw lastException;
        }
        // This is reached only for an empty selector list.
        throw new NoSuchElementException("Element not found with selectors '" + selectors + "'");
    }
}
