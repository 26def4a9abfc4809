/*
 * Drives a WorkbenchController window end to end through its widgets. Each helper finds a control
 * by CSS style class inside onFx and reads or fires it, and the test uses await until the
 * firmware-driven log and pin table change. It checks UART output, pin setup from the project
 * file, log pause and clear, the manual toggle and reset.
 */
package com.elbetec.javr;

import static com.elbetec.javr.TestSupport.await;
import static com.elbetec.javr.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbenchControllerTest {

    /**
     * Assigned when the controller is built, and every lookup goes through its scene root, so the
     * helpers only work after that.
     */
    private Stage stage;

    /**
     * A null text takes the first match; otherwise each match is cast to Button and compared by
     * label, and orElseThrow fails the test when nothing matches.
     */
    private Node find(String selector, String text) {
        return stage.getScene().getRoot().lookupAll(selector).stream()
                .filter(n -> text == null || ((Button) n).getText().equals(text)).findFirst().orElseThrow();
    }

    private void press(String button) {
        onFx(() -> {
            ((Button) find(".button", button)).fire();
            return null;
        });
    }

    private String log() {
        return onFx(() -> ((TextArea) find(".text-area", null)).getText());
    }

    private String pinState(int pin) {
        return onFx(() -> {
            TableView<?> table = (TableView<?>) find(".table-view", null);
            // Column 4 holds the state text, and rows are zero-based, so pin 19 reads row 18.
            return (String) table.getColumns().get(4).getCellObservableValue(pin - 1).getValue();
        });
    }

    @Test
    void runLogAndReset(@TempDir Path home) throws Exception {
        // Pointing user.home at the temp directory before Settings.readSettings runs keeps
        // settings out of the real home.
        System.setProperty("user.home", home.toString());
        Path project = home.resolve("project.properties");
        // Pin 19 starts as a low output, which the first assertion checks before Run.
        Files.writeString(project, "mcu.pin.19.dir=output\nmcu.pin.19.initialstate=low\n");
        TestSupport.startFx();
        onFx(() -> {
            stage = new Stage();
            return new WorkbenchController(stage, Settings.readSettings(), TestSupport.firmware("uart"), project,
                    new Properties());
        });
        assertEquals("0 - Low", pinState(19));

        press("Run");
        await("UART text in the log", () -> log().contains("Hello\n"));
        await("pin 19 high", () -> pinState(19).equals("1 - High"));

        press("Pause Log");
        String paused = log();
        // While the log is paused its text must stay identical across this wait, even though the
        // firmware keeps running.
        Thread.sleep(1500);
        assertEquals(paused, log());
        press("Pause Log");
        await("the log filling again", () -> log().length() > paused.length());
        assertEquals("", onFx(() -> {
            ((Button) find(".button", "Clear Log")).fire();
            return ((TextArea) find(".text-area", null)).getText();
        }));

        onFx(() -> {
            TableView<?> table = (TableView<?>) find(".table-view", null);
            // Row 3 is pin 4, the same row that pinState(4) reads.
            table.getSelectionModel().select(3);
            ((Button) find(".button", "Toggle Pin")).fire();
            return null;
        });
        await("pin 4 toggled low", () -> pinState(4).equals("0 - Low"));
        press("Reset");
        // Reset must undo the manual toggle and bring pin 4 back to high.
        await("pin 4 back to its initial high", () -> pinState(4).equals("1 - High"));
    }
}
