/*
 * Builds and runs a dialog that asks for an ELF file and an optional project file. Each field is
 * an editable combo box prefilled with recent entries from Settings, next to a Browse button that
 * opens a file chooser. The Start button stays disabled while the ELF text is empty. The result
 * converter turns Start into a StartupResult holding the raw editor texts, or into null on cancel
 * or an empty ELF. show blocks in showAndWait until the dialog closes, then returns that result.
 */
package com.elbetec.javr;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class StartupDialog {

    public static StartupResult show(Settings settings) {
        Dialog<StartupResult> dialog = new Dialog<>();
        dialog.setWidth(600);
        dialog.setHeight(300);
        dialog.setTitle("Open file(s)");
        dialog.setHeaderText("Select ELF and Project");
        dialog.setResizable(true);

        ButtonType startButtonType = new ButtonType("Start", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(startButtonType);
        dialog.getDialogPane().getButtonTypes().add(cancelButtonType);

        BorderPane border = new BorderPane();

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(0, 10, 0, 10));

        ComboBox<String> comboELF = new ComboBox<>();
        comboELF.setEditable(true);

        List<String> recentELFFromSettings = settings.getRecentFromSettings(Settings.ItemType.ELF);
        // With recent ELF files, the newest is selected and so fills the editor and leaves Start
        // enabled; with none, Start begins disabled.
        if (!recentELFFromSettings.isEmpty()) {
            comboELF.getItems().addAll(recentELFFromSettings);
            comboELF.getSelectionModel().select(0);
        } else {
            disableButton(dialog, startButtonType);
        }


        // Checks the editor text rather than the combo's value, so the decision follows what the
        // user actually sees.
        comboELF.setOnAction(event -> {
            String value = comboELF.getEditor().getText();
            if (value == null || value.isEmpty())
                disableButton(dialog, startButtonType);
            else
                enableButton(dialog, startButtonType);
        });

        // Copying the editor text into the value on each key release changes the value, which
        // fires the action handler above, so Start follows typing; deleting the last character
        // disables it.
        comboELF.setOnKeyReleased(event ->
            comboELF.setValue(comboELF.getEditor().getText())
        );

        Button browseELFButton = new Button("Browse...");
        browseELFButton.setOnAction(event -> {
            // Cancelling the chooser leaves a path that had already been entered, and Start with it.
            Path elfPath = openELF(dialog.getDialogPane().getScene().getWindow());
            if (elfPath != null) {
                comboELF.setValue(elfPath.toString());
                enableButton(dialog, startButtonType);
            } else if (comboELF.getEditor().getText().isEmpty()) {
                disableButton(dialog, startButtonType);
            }

        });

        grid.add(new Label("ELF file:"), 0, 0);
        grid.add(comboELF, 1, 0);
        grid.add(browseELFButton, 2, 0);

        //--- PROJECT ---//

        ComboBox<String> comboProject = new ComboBox<>();
        comboProject.setEditable(true);

        List<String> recentProjectFromSettings = settings.getRecentFromSettings(Settings.ItemType.Project);
        if (!recentProjectFromSettings.isEmpty()) {
            comboProject.getItems().addAll(recentProjectFromSettings);
            comboProject.getSelectionModel().select(0);
        }

        // Keeps the project value in step with typing; no Start check is needed because the
        // project is optional.
        comboProject.setOnKeyReleased(event ->
            comboProject.setValue(comboProject.getEditor().getText())
        );

        Button browseProjectButton = new Button("Browse...");

        browseProjectButton.setOnAction(event -> {
            Path projectPath = openProject(dialog.getDialogPane().getScene().getWindow());
            if (projectPath != null) {
                comboProject.setValue(projectPath.toString());
            }
        });

        grid.add(new Label("Project file:"), 0, 1);
        grid.add(comboProject, 1, 1);
        grid.add(browseProjectButton, 2, 1);

        // Three empty constraints are added so that index 1 exists; only the middle column, which
        // holds the combo boxes, grows with the dialog.
        grid.getColumnConstraints().addAll(new ColumnConstraints(), new ColumnConstraints(), new ColumnConstraints());

        ColumnConstraints columnConstraints = grid.getColumnConstraints().get(1);
        columnConstraints.setFillWidth(true);
        columnConstraints.setHgrow(Priority.ALWAYS);

        // Without an unbounded maximum width, the combo boxes would stay at their preferred width
        // even though their column grows.
        comboELF.setMaxWidth(Double.MAX_VALUE);
        comboProject.setMaxWidth(Double.MAX_VALUE);

        border.setCenter(grid);

        dialog.getDialogPane().setContent(border);

        dialog.setResultConverter(button -> {
            if (button.getButtonData().isCancelButton())
                return null;
            else if (comboELF.getEditor().getText().isEmpty()) // An ELF file is required
                return null;
            else {
                // Both texts come from the editors and are not checked against the file system; an
                // empty project text stays an empty string, which Javr treats as no project.
                return new StartupResult(comboELF.getEditor().getText(), comboProject.getEditor().getText());
            }
        });

        dialog.showAndWait();
        // Null when the dialog was cancelled or the converter returned null.
        return dialog.getResult();
    }

    private static void enableButton(Dialog<StartupResult> dialog, ButtonType buttonType) {
        dialog.getDialogPane().lookupButton(buttonType).setDisable(false);
    }

    private static void disableButton(Dialog<StartupResult> dialog, ButtonType buttonType) {
        dialog.getDialogPane().lookupButton(buttonType).setDisable(true);
    }

    private static Path openELF(Window parent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open ELF File");
        // The filter limits the chooser to names ending in .elf; cancelling returns null.
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("ELF Files", "*.elf"));
        File selectedFile = fileChooser.showOpenDialog(parent);

        return selectedFile == null ? null : selectedFile.toPath();
    }

    private static Path openProject(Window parent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Project File");
        // Project files are expected to be .properties files, the same format MCUConfig reads.
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Project Files", "*.properties"));
        File selectedFile = fileChooser.showOpenDialog(parent);

        return selectedFile == null ? null : selectedFile.toPath();
    }

}
