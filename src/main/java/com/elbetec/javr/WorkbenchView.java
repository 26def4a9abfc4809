/*
 * Builds the main JavaFX window: a menu and toolbar taken from the action map, plus docked panels
 * for the pin table, widget list, and serial log. The constructor only builds and shows this
 * shell; setViewFromModel must follow to bind a chip, simulator, and widget configuration. Every
 * call into the simulator is submitted to simThread. Simulator callbacks hop back with
 * Platform.runLater before touching the table or the log. Table rows are indexed by physical pin
 * number minus one, and toggling runs the other way, from the selected row to a simulator task.
 */
package com.elbetec.javr;

import com.elbetec.javr.avr.AVR8;
import com.elbetec.javr.avr.PortPin;
import com.elbetec.javr.simavr.SimAVR;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import jiconfont.icons.GoogleMaterialDesignIcons;
import jiconfont.javafx.IconFontFX;

import org.dockfx.DockNode;
import org.dockfx.DockPane;
import org.dockfx.DockPosition;

public class WorkbenchView {

	/**
	 * Column shares of the table width, in percent, in column order. They add up to 100 and are
	 * bound to the table width in getChipPanel.
	 */
	float[] columnWidthPercentage = {
			7.5f,  // Pin
			7.5f,  // Port
			15f,    // Dir
			50f,    // Label
			20f     // State
	};
	/**
	 * Vertical gap in pixels between stacked widget displays.
	 */
	private static final int widgetSpacing = 5;

	/**
	 * Executor that serialises all simulator calls made from this view, including listener
	 * registration and pin toggles.
	 */
	private final ExecutorService simThread;
	private final Map<ActionType, Action> actions;
	private final WorkbenchController controller;

	private SimAVR simAVR;
	private AVR8 chip;

	private TableView<PinTableModel> table;
	private Stage stage;
	private TextArea logPanel;
	private ScrollPane widgetPanel;
	private Node pinPanel;

	/**
	 * Keeps only the stage, controller, actions, and executor. The chip and simulator fields stay
	 * null until setViewFromModel runs.
	 */
	public WorkbenchView(Stage stage, WorkbenchController workbenchController, Map<ActionType, Action> actions,
			MCUConfig mcuConfig, AVR8 chip, SimAVR simAVR, WidgetConfig project, ExecutorService simThread) {
		this.stage = stage;
		this.simThread = simThread;
		this.controller = workbenchController;
		this.actions = actions;

		// Initialise glyph icons within the JVM
		IconFontFX.register(GoogleMaterialDesignIcons.getIconFont());

		// Build user interface
		buildUI();
	}

	/**
	 * Each call registers fresh listeners on the given simulator and rebuilds the widget list and
	 * table rows.
	 */
	public void setViewFromModel(MCUConfig mcuConfig, AVR8 chip, SimAVR simAVR, WidgetConfig project) {
		this.simAVR = simAVR;
		this.chip = chip;
		setChipPanelFromModel(simAVR, chip, mcuConfig);
		setWidgetPanelFromModel(project);
		setSerialLogFromModel(simAVR);
	}

	private void buildUI() {
		// Closing the window ends the whole JVM, not just the FX toolkit, so any simulator thread
		// stops too.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent t) {
				Platform.exit();
				System.exit(0);
			}
		});

		DockPane dockPane = new DockPane();
		// The dock icon is read from a resource inside the DockFX library.
		Image dockImage = new Image(DockNode.class.getResource("docknode.png").toExternalForm());

		// Log panel
		logPanel = getSerialLogPanel();
		DockNode logDock = new DockNode();
		logDock.setTitle("Serial Log");
		logDock.setGraphic(new ImageView(dockImage));
		logDock.setClosable(false);
		logDock.setFloatable(false);
		logDock.setPrefSize(100, 400);
		logDock.setDockPane(dockPane);
		logDock.setDockPosition(DockPosition.RIGHT);
		logDock.setContents(logPanel);

		// Widget panel
		widgetPanel = getWidgetPanel();
		DockNode widgetDock = new DockNode();
		widgetDock.setTitle("Widgets");
		widgetDock.setGraphic(new ImageView(dockImage));
		widgetDock.setClosable(false);
		widgetDock.setFloatable(false);
		widgetDock.setPrefSize(300, 400);
		widgetDock.setDockPane(dockPane);
		widgetDock.setDockPosition(DockPosition.LEFT);
		widgetDock.setContents(widgetPanel);

		// Pin panel
		pinPanel = getChipPanel();
		DockNode pinDock = new DockNode();
		pinDock.setTitle("Pins");
		pinDock.setGraphic(new ImageView(dockImage));
		pinDock.setClosable(false);
		pinDock.setFloatable(false);
		pinDock.setPrefSize(500, 400);
		pinDock.setDockPane(dockPane);
		pinDock.setDockPosition(DockPosition.LEFT);
		pinDock.setContents(pinPanel);

		// Add buttons to tool-bar
		ToolBar toolBar = getToolbar(logPanel);

		// Add menu
		MenuBar menuBar = getMenu();

		// Create a border for the whole app
		VBox toolAndMenuBox = new VBox();
		toolAndMenuBox.getChildren().add(menuBar);
		toolAndMenuBox.getChildren().add(toolBar);

		BorderPane pane = new BorderPane();
		pane.setTop(toolAndMenuBox);
		pane.setCenter(dockPane);

		// Starting size is 1300 by 700; sizeToScene fits the stage to it before showing.
		stage.setScene(new Scene(pane, 1300, 700));
		stage.sizeToScene();
		stage.show();

		// Apply the default stylesheets
		Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA);
		// DockFX stylesheet setup runs after the global Modena stylesheet is set.
		dockPane.initializeDefaultUserAgentStylesheet();
	}

	/**
	 * The new level is the inverse of what the table last showed, not a fresh read from the
	 * simulator. A row showing High sends false.
	 */
	private void toggleState(int pin, boolean currentState) {
		// Toggle the pin
		PortPin portPin = chip.getPortPin(pin);
		// A pin with no port, such as a supply pin, cannot be driven.
		if (portPin == null)
			return;
		// The table is not updated here; the port listener from setChipPanelFromModel reports the
		// new level.
		simThread.execute(() -> {
			simAVR.setPinState(portPin.port, portPin.pin, !currentState);
		});
	}

	/**
	 * Pin 1 is row 0. Rows come from getPinConfig in order, so entry N-1 must describe pin N.
	 */
	private static int physicalPinToTableRow(int pin) {
		return pin - 1;
	}


	/**
	 * Looks up each action's menu item by type and groups them into File and Debug menus,
	 * separated as shown.
	 */
	private MenuBar getMenu() {
		MenuBar menuBar = new MenuBar();

		// --- Menu File
		Menu menuFile = new Menu("File");
		menuFile.getItems().addAll(
				actions.get(ActionType.OpenProject).getMenuItem(),
				new SeparatorMenuItem(),
				actions.get(ActionType.SaveProject).getMenuItem(),
				actions.get(ActionType.SaveAs).getMenuItem(),
				new SeparatorMenuItem(),
				actions.get(ActionType.OpenELF).getMenuItem(),
				new SeparatorMenuItem(),
				actions.get(ActionType.Exit).getMenuItem());

		// --- Menu Debug
		Menu menuDebug = new Menu("Debug");
		menuDebug.getItems().addAll(
				actions.get(ActionType.RunSim).getMenuItem(),
				actions.get(ActionType.ResetSim).getMenuItem(),
				actions.get(ActionType.LaunchDebuger).getMenuItem());

		menuBar.getMenus().addAll(menuFile, menuDebug);
		return menuBar;
	}

	/**
	 * The text area argument is not used; the log buttons act through their actions.
	 */
	private ToolBar getToolbar(TextArea textArea) {
		// --- ToolBar
		ToolBar toolBar = new ToolBar();
		toolBar.getItems().addAll(
				actions.get(ActionType.RunSim).getButton(),
				actions.get(ActionType.ResetSim).getButton(),
				new Separator(),
				actions.get(ActionType.PauseLog).getButton(),
				actions.get(ActionType.ClearLog).getButton(),
				actions.get(ActionType.LaunchDebuger).getButton());
		return toolBar;
	}

	private Node getChipPanel() {

		VBox vbox = new VBox();

		Button toggle = new Button("Toggle Pin");
		// Does nothing when no row is selected; otherwise toggles using the row's pin number and
		// displayed state.
		toggle.setOnAction(e -> {
			PinTableModel rowData = table.getSelectionModel().getSelectedItem();
			if (rowData != null) {
				toggleState(rowData.pinData.number, rowData.pinState);
			}
		});

		ToolBar toolBar = new ToolBar();
		toolBar.getItems().add(toggle);
		vbox.getChildren().add(toolBar);

		table = new TableView<>();
		vbox.getChildren().add(table);
		VBox.setVgrow(table, Priority.ALWAYS);
		// No column sets an edit handler, so pins change only through the toggle button or
		// simulator events.
		table.setEditable(true);

		TableColumn<PinTableModel, Number> pinCol = new TableColumn<>("Pin");
		pinCol.setCellValueFactory(p -> new SimpleIntegerProperty(p.getValue().pinData.number));
		table.getColumns().add(pinCol);

		TableColumn<PinTableModel, String> portCol = new TableColumn<>("Port");
		portCol.setCellValueFactory(p -> {
			// Reads the chip field when a cell renders. Rows exist only after setViewFromModel has
			// set the chip. A pin with no port shows an empty cell.
			PortPin portPin = chip.getPortPin(p.getValue().pinData.number);
			String portName = "";
			if (portPin != null) {
				portName = portPin.toShortString();
			}
			return new SimpleStringProperty(portName);
		});
		table.getColumns().add(portCol);

		TableColumn<PinTableModel, String> dirCol = new TableColumn<>("In/Out");
		// Unknown direction shows "-", and any other value shows its enum name.
		dirCol.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().pinData.direction == PinConfig.Direction.Unknown ? "-" : p.getValue().pinData.direction.toString()));
		table.getColumns().add(dirCol);

		TableColumn<PinTableModel, String> labelCol = new TableColumn<>("Label");
		labelCol.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().pinData.label));
		table.getColumns().add(labelCol);

		TableColumn<PinTableModel, String> stateCol = new TableColumn<>("State");
		stateCol.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().pinState ? "1 - High" : "0 - Low"));
		table.getColumns().add(stateCol);

		// The bindings keep the column widths proportional as the dock is resized.
		pinCol.prefWidthProperty().bind(table.widthProperty().multiply(columnWidthPercentage[0] / 100));
		portCol.prefWidthProperty().bind(table.widthProperty().multiply(columnWidthPercentage[1] / 100));
		dirCol.prefWidthProperty().bind(table.widthProperty().multiply(columnWidthPercentage[2] / 100));
		labelCol.prefWidthProperty().bind(table.widthProperty().multiply(columnWidthPercentage[3] / 100));
		stateCol.prefWidthProperty().bind(table.widthProperty().multiply(columnWidthPercentage[4] / 100));

		return vbox;
	}

	private void setChipPanelFromModel(SimAVR simAVR, AVR8 chip, MCUConfig mcuConfig) {

		// Set MCU listeners for pin state change
		chip.getSupportedPorts().forEach(port -> {
			try {
				simThread.execute(() -> {
					// Registration runs on the simulator thread, but the callback is queued with
					// runLater so the table changes on the FX thread.
					simAVR.addPortStateChangeListener(port,  (val, p) -> Platform.runLater(new Runnable() {
						public void run() {
							// Maps the port and offset to a physical pin, then to its table row.
							// The refresh redraws the State column.
							int pin = chip.getPinFromPortAndOffset(port, p);
							table.getItems().get(physicalPinToTableRow(pin)).pinState = val;
							table.refresh();
						}
					}));
				});
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		});

		// Populate the chip display table with Model data
		List<PinTableModel> list = mcuConfig.getPinConfig().stream().map(p -> new PinTableModel(p)).collect(Collectors.toList());
		ObservableList<PinTableModel> data =  new ObservableListWrapper<PinTableModel>(list);
		table.setItems(data);
		table.refresh();
	}

	private ScrollPane getWidgetPanel() {
		VBox vbox = new VBox();
		vbox.setPadding(new Insets(4));
		vbox.setSpacing(widgetSpacing);
		// The VBox is the scroll pane's content; setWidgetPanelFromModel reaches it through
		// getContent.
		return new ScrollPane(vbox);
	}

	private void setWidgetPanelFromModel(WidgetConfig project) {
		// Clears the previous widgets first, so reloading a project does not stack old and new
		// displays.
		ObservableList<Node> children = ((VBox)widgetPanel.getContent()).getChildren();
		children.clear();
		project.getComponents().forEach(c -> {
			children.add(c.getDisplay());
		});
	}

	private TextArea getSerialLogPanel() {
		return new TextArea();
	}

	private void setSerialLogFromModel(SimAVR simAVR) {
		simThread.execute(() -> {
			// Each UART value is shown as one character, so 65 appends "A".
			simAVR.addUARTListener((val) -> Platform.runLater(new Runnable() {
				public void run() {
					// While the controller reports the log as paused, incoming characters are
					// dropped, not buffered.
					if (controller.fillLog()) {
						logPanel.appendText(String.valueOf((char)val));
					}
				}
			}));
		});
	}

	/**
	 * The state field is mutable. Port listeners and setPinState overwrite it, and the toggle
	 * button and State column read it.
	 */
	private static class PinTableModel {
		private final PinConfig pinData;
		private boolean pinState;

		public PinTableModel(PinConfig pins) {
			this.pinData = pins;
			this.pinState = pins.initialState;
		}
	}

	/**
	 * Unlike the port listeners, this does not use runLater, so it changes the table on whatever
	 * thread calls it. Pin numbers are 1-based, as in physicalPinToTableRow.
	 */
	public void setPinState(int pin, boolean state) {
		table.getItems().get(physicalPinToTableRow(pin)).pinState = state;
		table.refresh();
	}

	/**
	 * Only clears the text; the UART listener keeps appending afterwards.
	 */
	public void clearLog() {
		logPanel.setText("");
	}
}
