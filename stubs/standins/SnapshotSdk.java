// Stand-in for the visual snapshot SDK: a SmartUi.Delegate that serializes the page's DOM and
// stores it, with the options it was given, under the snapshot's name in a folder.
package standins;

import io.github.galronia.testmu.selenium.helpers.SmartUi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

public final class SnapshotSdk implements SmartUi.Delegate {
    private final Path folder;

    public SnapshotSdk(Path folder) {
        this.folder = folder;
    }

    /** Registers a delegate storing into {@code folder}, as the SDK does when it loads. */
    public static SnapshotSdk register(Path folder) {
        SnapshotSdk sdk = new SnapshotSdk(folder);
        SmartUi.setDelegate(sdk);
        return sdk;
    }

    @Override
    public Object snapshot(WebDriver driver, String name, Map<String, Object> options) {
        String dom = String.valueOf(((JavascriptExecutor) driver)
                .executeScript("return new XMLSerializer().serializeToString(document)"));
        try {
            Files.createDirectories(folder);
            Path file = folder.resolve(name + ".html");
            Files.writeString(file, dom);
            Files.writeString(folder.resolve(name + ".options.json"), Json.MAPPER.writeValueAsString(options));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("name", name);
            answer.put("path", file.toString());
            answer.put("options", options);
            return answer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
