/*
 * JavaFX entry point. init runs before any window exists: it parses the command-line arguments and
 * sets JNA system properties. start then loads Settings and, when no arguments were given, asks
 * for the files through StartupDialog and records the choices as recent items. Finally it hands
 * the paths and the bundled default project properties to a new WorkbenchController.
 */
package com.elbetec.javr;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

public class Javr extends Application {

    private Path elfPath;
    private Path projectPath;

    private boolean showStartupDialog = false;

    public static void main(String[] args) throws IOException, URISyntaxException {
        launch(args);
    }

    @Override
    public void init() throws Exception {
        List<String> list = getParameters().getRaw();
        String[] args = list.toArray(new String[list.size()]);

        Path jarPath = Paths.get(Javr.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        projectPath = null;
        // No arguments opens the startup dialog; one argument is the ELF path unless it is --help;
        // two add a project path; more arguments print usage and exit.
        switch (args.length) {
            case 0:
                showStartupDialog = true;
                break;
            case 1:
                // usage ends the process, so for --help the next line never runs.
                if (args[0].equals("--help"))
                    usage();
                elfPath = Paths.get(args[0]);
                break;
            case 2:
                elfPath = Paths.get(args[0]);
                projectPath = Paths.get(args[1]);
                break;
            default:
                usage();
                break;
        }

        Properties props = System.getProperties();
        props.setProperty("jna.debug_load", "true");

        // Native libraries are looked up next to the jar and in its lib directory
        Path parent = jarPath.getParent();
        props.setProperty("jna.library.path", parent.toString() + ":" + parent.resolve("lib").toString());
    }

    private void usage() {
        System.err.println("Usage: javr <elf file> [config file]");
        System.exit(1);
    }

    @Override
    public void start(Stage stage) throws Exception {
        Settings settings = Settings.readSettings();

        if (showStartupDialog) {

            StartupResult result = StartupDialog.show(settings);
            // A null result means Cancel or an empty ELF field, so the application quits without
            // opening the workbench.
            if (result == null) {
                Platform.exit();
                return;
            }

            elfPath = Paths.get(result.elfPath);
            // An empty project field leaves projectPath null, and only non-empty paths enter the
            // recent list.
            if (!result.projectPath.isEmpty()) {
                projectPath = Paths.get(result.projectPath);
                settings.pushRecentProject(projectPath.toString());
            }
            settings.pushRecentELF(elfPath.toString());

        }

        new WorkbenchController(stage, settings, elfPath, projectPath, readDefaultProjectConfig());

    }

    private static Properties readDefaultProjectConfig() throws IOException {
        Properties prop = new Properties();

        // Loaded from the classpath root; these properties are passed on as the default project
        // configuration.
        try (InputStream stream = MCUConfig.class.getResourceAsStream("/config.properties")) {
            prop.load(stream);
        }
        return prop;
    }
}
