/*
 * Opens, switches and closes browser tabs using the WebDriver window-handle list, copied into a
 * list in the order getWindowHandles returns it. Tabs are picked by index, by title, or by both,
 * where the index is tried first and the title confirms it or falls back to a search of every tab.
 * Title search works by switching into each tab in turn, so it changes the current window.
 * closeTab always finishes by switching to the last remaining handle.
 */
package io.github.galronia.testmu.selenium.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;

/** Tab navigation helpers: open, switch and close tabs. */
public final class Tabs {

    private static final Logger LOG = Logger.getLogger(Tabs.class.getName());

    private Tabs() {}

    private static List<String> handles(WebDriver driver) {
        return new ArrayList<>(driver.getWindowHandles());
    }

    private static String at(List<String> list, int index) {
        // With 3 handles, index -1 gives 2 (the last tab); -4 or 3 make list.get throw
        // IndexOutOfBoundsException.
        int i = index < 0 ? list.size() + index : index; // negative indexes count from the end
        return list.get(i);
    }

    /** Open a new tab, optionally navigating to {@code url}, and switch to it. */
    public static void newTab(WebDriver driver, String url) {
        ((JavascriptExecutor) driver).executeScript("window.open()");
        // The new tab is taken to be the last handle, and the switch comes before driver.get so
        // the url loads in that tab.
        List<String> h = handles(driver);
        driver.switchTo().window(h.get(h.size() - 1));
        if (url != null) {
            driver.get(url);
        }
    }

    /** Switch to a tab by {@code index} and/or {@code title}. */
    public static void switchTab(WebDriver driver, Integer index, String title) {
        if (index == null && title == null) {
            throw new IllegalArgumentException("switch_tab requires index or title");
        }
        String target = index != null ? "index=" + index : "title='" + title + "'";
        LOG.info("    [switch_tab] target=" + target + " current_tabs=" + driver.getWindowHandles().size());
        if (title != null && index != null) {
            List<String> all = handles(driver);
            // If the indexed tab already has the title, no search runs; otherwise the driver is
            // left on whichever tab matched.
            if (all.size() >= index) {
                driver.switchTo().window(at(all, index));
                if (!title.equals(driver.getTitle()) && !searchByTitle(driver, all, title)) {
                    throw new NoSuchWindowException("Tab identifier not found in the list of open tabs");
                }
            } else {
                // An index past the list size reaches list.get here and throws
                // IndexOutOfBoundsException.
                driver.switchTo().window(at(handles(driver), index));
            }
        } else if (index != null) {
            driver.switchTo().window(at(handles(driver), index));
        } else {
            List<String> all = handles(driver);
            if (!searchByTitle(driver, all, title)) {
                throw new NoSuchWindowException("Tab identifier not found in the list of open tabs");
            }
        }
        LOG.info("    [switch_tab] switched (url=" + driver.getCurrentUrl()
                + ", title='" + driver.getTitle() + "')");
    }

    /** Close a tab by {@code index} and/or {@code title}, then switch to the last remaining tab. */
    public static void closeTab(WebDriver driver, Integer index, String title) {
        if (title != null && index != null) {
            List<String> all = handles(driver);
            if (all.size() >= index) {
                driver.switchTo().window(at(all, index));
                if (!title.equals(driver.getTitle()) && !searchByTitle(driver, all, title)) {
                    throw new NoSuchWindowException("Tab identifier not found in the list of open tabs");
                }
            } else {
                driver.switchTo().window(at(handles(driver), index));
            }
            driver.close();
            switchToLast(driver);
        } else if (index != null) {
            driver.switchTo().window(at(handles(driver), index));
            driver.close();
            switchToLast(driver);
        } else if (title != null) {
            List<String> all = handles(driver);
            if (!searchByTitle(driver, all, title)) {
                throw new NoSuchWindowException("Tab identifier not found in the list of open tabs");
            }
            driver.close();
            switchToLast(driver);
        } else {
            // With neither index nor title, the current tab is closed.
            driver.close();
            switchToLast(driver);
        }
    }

    /** Iterate every handle, return true when any tab's title equals {@code title}. */
    private static boolean searchByTitle(WebDriver driver, List<String> all, String title) {
        // Each tab must become current because getTitle reads only the current window; on a match
        // the driver stays there, which closeTab relies on before calling close.
        for (String handle : all) {
            driver.switchTo().window(handle);
            if (title.equals(driver.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * After close the old handle is gone, so the driver must move to a live one; if no tabs
     * remain, h.get(-1) throws.
     */
    private static void switchToLast(WebDriver driver) {
        List<String> h = handles(driver);
        driver.switchTo().window(h.get(h.size() - 1));
    }
}
