/*
 * Holds one loaded workbench: a project Properties, a Simulator with its own single-thread
 * executor, the widgets built from both, and the WorkbenchView that shows them. The constructor
 * registers the toolbar and menu Actions in an EnumMap and then calls load. Opening an ELF or a
 * project swaps the path and calls reload, which shuts the old simulation thread down before load
 * builds everything again. Run queues its CPU state change on simThread, while the file dialogs
 * and saving run on the thread that fires the action.
 */
package com.elbetec.javr;

import com.elbetec.javr.simavr.SimAVR;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import jiconfont.IconCode;
import jiconfont.icons.GoogleMaterialDesignIcons;

/**
 * Builds the model (MCU, simulator, widgets) from an ELF and a project file, shows it in a
 * WorkbenchView and runs the user's commands. The simulator is touched only on its own thread.
 */
public class WorkbenchController {

    /**
     * Pixel size given to every Action icon that add creates.
     */
    private static final int iconSize = 16;

    private final Stage stage;
    private final Settings settings;
    private final Properties defaultProject;
    /**
     * Filled once by the constructor and passed to each WorkbenchView that load builds, so the
     * same Action objects survive every reload.
     */
    private final Map<ActionType, Action> actions = new EnumMap<>(ActionType.class);

    private Path elfPath;
    private Path projectPath;
    private Properties project;
    /**
     * Replaced in each load; reload shuts the previous executor down before load creates the next
     * one.
     */
    private ExecutorService simThread;
    private Simulator simulator;
    private WidgetConfig widgets;
    private WorkbenchView view;
    /**
     * Flipped by the Pause Log action and read through fillLog.
     */
    private boolean logPaused = false;

    /**
     * projectPath may be null, and the default project is then used.
     */
    public WorkbenchController(Stage stage, Settings settings, Path elfPath, Path projectPath, Properties defaultProject)
            throws IOException, ConfigException {
        this.stage = stage;
        this.settings = settings;
        this.elfPath = elfPath;
        this.projectPath = projectPath;
        this.defaultProject = defaultProject;

        // Each action lambda reads the fields when it runs, so after a reload it acts on the new
        // simulator and view.
        add(ActionType.OpenProject, "Open Project...", GoogleMaterialDesignIcons.FOLDER_OPEN, this::openProject);
        add(ActionType.SaveProject, "Save Project", GoogleMaterialDesignIcons.SAVE, this::saveProject);
        add(ActionType.SaveAs, "Save As...", GoogleMaterialDesignIcons.SAVE, this::saveAs);
        add(ActionType.OpenELF, "Open ELF...", GoogleMaterialDesignIcons.MEMORY, this::openELF);
        // The CPU state is set on simThread, which keeps native simulator calls on that thread.
        add(ActionType.RunSim, "Run", GoogleMaterialDesignIcons.PLAY_ARROW,
                () -> simThread.execute(() -> simulator.getSimAVR().setState(SimAVR.CPUState.Running)));
        add(ActionType.ResetSim, "Reset", GoogleMaterialDesignIcons.REPLAY, () -> simulator.reset(false));
        add(ActionType.PauseLog, "Pause Log", GoogleMaterialDesignIcons.PAUSE, () -> logPaused = !logPaused);
        add(ActionType.ClearLog, "Clear Log", GoogleMaterialDesignIcons.CLEAR_ALL, () -> view.clearLog());
        add(ActionType.LaunchDebuger, "Launch Debugger", GoogleMaterialDesignIcons.BUG_REPORT, this::launchDebugger);
        add(ActionType.Exit, "Exit", GoogleMaterialDesignIcons.EXIT_TO_APP,
                () -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));

        // Runs last because the view built in load receives the actions map, which must already be
        // filled.
        load();
    }

    /**
     * Lets action bodies throw checked exceptions, which add then catches.
     */
    private interface Command {
        void run() throws Exception;
    }

    /**
     * Wraps command in an Action handler; any exception it throws is printed and swallowed, so a
     * failed open or save leaves the window running.
     */
    private void add(ActionType type, String label, IconCode icon, Command command) {
        actions.put(type, new Action(label, icon, iconSize, Color.DIMGRAY, e -> {
            try {
                command.run();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }));
    }

    /**
     * Builds the model from elfPath and projectPath and shows it. The CPU waits stopped until Run
     * or a debugger starts it.
     */
    private void load() throws IOException, ConfigException {
        // With no project file, the defaultProject object itself becomes project, and saving
        // writes that object out.
        project = projectPath == null ? defaultProject : readProject(projectPath);
        MCUConfig mcuConfig = MCUConfig.from(project);
        simThread = Executors.newSingleThreadExecutor();
        // this::reset is the simulator's reset callback; it receives the MCUConfig whose pin
        // initial states it restores.
        simulator = new Simulator(elfPath, mcuConfig, simThread, this::reset);
        widgets = WidgetConfig.from(simulator.getSimAVR(), project);
        view = new WorkbenchView(stage, this, actions, mcuConfig, simulator.getChip(), simulator.getSimAVR(), widgets, simThread);
        view.setViewFromModel(mcuConfig, simulator.getChip(), simulator.getSimAVR(), widgets);
        simulator.startSim();
    }

    /**
     * Ends the running simulation (its loop stops at Done, then the core is terminated, which frees
     * the GDB port), then loads the model again.
     */
    private void reload() throws Exception {
        try {
            // shutdown is called inside this task, after terminate has been queued, because an
            // executor that is already shut down rejects new tasks.
            simThread.execute(() -> {
                simulator.getSimAVR().setState(SimAVR.CPUState.Done);
                // Queued behind the loop's last step, which sees Done and queues no other.
                simThread.execute(simulator.getSimAVR()::terminate);
                simThread.shutdown();
            });
        } catch (RejectedExecutionException ended) {
            // A step has failed, and its loop is gone.
        }
        // Waits up to ten seconds for the queued terminate to finish before load creates the next
        // simulator.
        simThread.awaitTermination(10, TimeUnit.SECONDS);
        load();
    }

    private void reset(MCUConfig mcuConfig) {
        // Widgets and pin views are JavaFX nodes, so their updates are queued on the FX thread.
        Platform.runLater(() -> {
            widgets.resetComponents(mcuConfig);
            mcuConfig.getPinConfig().forEach(p -> view.setPinState(p.number, p.initialState));
        });
    }

    private static Properties readProject(Path path) throws IOException {
        Properties props = new Properties();
        try (InputStream stream = Files.newInputStream(path)) {
            props.load(stream);
        }
        return props;
    }

    /**
     * Returns null when the dialog closes without a choice, and every caller then does nothing.
     */
    private File choose(String title, String description, String extension, boolean save) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, extension));
        return save ? fileChooser.showSaveDialog(stage) : fileChooser.showOpenDialog(stage);
    }

    private void openProject() throws Exception {
        File file = choose("Open Project File", "Project Files", "*.properties", false);
        if (file != null) {
            projectPath = file.toPath();
            settings.pushRecentProject(projectPath.toString());
            reload();
        }
    }

    private void openELF() throws Exception {
        File file = choose("Open ELF File", "ELF Files", "*.elf", false);
        if (file != null) {
            elfPath = file.toPath();
            settings.pushRecentELF(elfPath.toString());
            reload();
        }
    }

    private void saveProject() throws IOException {
        // While the default project is loaded there is no file to overwrite, so the user is asked
        // for one.
        if (projectPath == null) {
            saveAs();
        } else {
            writeProject(projectPath);
        }
    }

    private void saveAs() throws IOException {
        File file = choose("Save Project File", "Project Files", "*.properties", true);
        if (file != null) {
            // Writing first means a failed write throws before projectPath and the recent list
            // change.
            writeProject(file.toPath());
            projectPath = file.toPath();
            settings.pushRecentProject(projectPath.toString());
        }
    }

    private void writeProject(Path path) throws IOException {
        try (OutputStream stream = Files.newOutputStream(path)) {
            // Properties.store writes a header comment and the escaped key=value lines that
            // readProject's Properties.load reads back.
            project.store(stream, "JAVR project");
        }
    }

    /**
     * Starts the GUI debugger on the simulator's GDB port without waiting for it.
     */
    private void launchDebugger() throws IOException {
        // Port 1234 is fixed here, and gdbPortAcceptsAClient in SimAVRTest connects to the same
        // number; inheritIO gives the debugger this process's standard streams.
        new ProcessBuilder(settings.getGUIDebuggerPath(), "--remote=localhost:1234",
                "--gdb-binary=" + settings.getGDBPath(), simulator.getElf().getPath().toString())
                .inheritIO().start();
    }

    /**
     * False while the log is paused: UART bytes are then dropped.
     */
    public boolean fillLog() {
        return !logPaused;
    }
}
