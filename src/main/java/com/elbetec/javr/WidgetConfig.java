/*
 * Builds the simulated peripheral widgets named in a Properties object and records the wires that
 * join their pins to each other and to the simulated MCU. `from` splits the "widgets" list into
 * name:type pairs and calls one builder per known type. Each builder constructs its component and
 * hands it to wireUp, which turns the pin "connect" keys into fixed levels or Wire objects and
 * only then registers the component under its name. A connect target can therefore name only the
 * MCU or a widget listed earlier in "widgets". resetComponents later walks the recorded wires to
 * power-cycle every component wired to the MCU.
 */
package com.elbetec.javr;

import com.google.common.base.Strings;
import com.elbetec.javr.components.Component;
import com.elbetec.javr.components.WireableComponent;
import com.elbetec.javr.components.lcd.LCD;
import com.elbetec.javr.components.led.LED;
import com.elbetec.javr.components.pushswitch.PushSwitch;
import com.elbetec.javr.components.shiftout.ShiftRegister;
import com.elbetec.javr.components.spispy.SPISpy;
import com.elbetec.javr.simavr.SimAVR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.paint.Color;

public class WidgetConfig {

	/**
	 * Every Wire created by wireUp, whether widget-to-widget or widget-to-MCU; resetComponents
	 * filters this list for links that touch the simulator.
	 */
	private final List<Wire> wires = new ArrayList<>();
	private final List<Component> components = new ArrayList<>();
	/**
	 * Lookup used by wireUp to resolve "<name>.pin.N" targets; add fills it only after a widget's
	 * own wiring has been processed.
	 */
	private final Map<String, WireableComponent> nameToComponent = new HashMap<>();
	private final SimAVR sim;

	public WidgetConfig(SimAVR sim) {
		this.sim = sim;
	}

	/**
	 * Example: widgets="lcd1:LCD, btn:PushSwitch" yields two widgets, with names and types
	 * trimmed. An entry without exactly one colon is skipped, and an unrecognised type is ignored.
	 * A missing "widgets" key splits to a single empty entry that has no colon, so the result has
	 * no widgets.
	 */
	public static WidgetConfig from(SimAVR sim, Properties props) throws ConfigException {
		// Read widget names
		final Map<String, String> nameToType = new HashMap<>();
		final WidgetConfig project = new WidgetConfig(sim);

		// Parse comma separated list
		for (String split : props.getProperty("widgets", "").split(",")) {
			// <name>:<type>
			String[] nameType = split.split(":");
			// Check syntax is correct
			if (nameType.length == 2) {
				String name = nameType[0].trim();
				String type = nameType[1].trim();
				nameToType.put(name, type);

				// Create widget based on type
				if (type.equals("LCD")) {
					project.lcd(name, props, sim);
				} else if (type.equals("PushSwitch")) {
					project.pushSwitch(name, props, sim);
				} else if (type.equals("LED")) {
					project.led(name, props, sim);
				} else if (type.equals("ShiftRegister")) {
					project.shiftRegister(name, props, sim);
				} else if (type.equals("SPISpy")) {
					project.spiSpy(name, props, sim);
				}
			}
		}
		return project;
	}

	public List<Component> getComponents() {
		return components;
	}

	/**
	 * Each wire with the simulator at one end gives the far component, its pin, and the MCU's
	 * configured initial level for the simulator-side pin. Components not wired to the MCU are not
	 * power-cycled.
	 */
	public void resetComponents(MCUConfig mcuConfig) {
		// The set removes duplicates, so a component wired to several MCU pins gets exactly one
		// powerCycle call.
		Set<Wireable> connected = wires.stream().filter(w -> w.left == sim || w.right == sim).map(w -> w.left == sim ? w.right : w.left).collect(Collectors.toSet());
		// MCU pins are 1-based and getPinConfig is 0-based. For a wire between mcu.pin.5 and led
		// pin 1, entry 4's initialState is paired with led pin 1.
		List<InitialPinState> connections = wires.stream().filter(w -> w.left == sim || w.right == sim).map(w -> w.left == sim ? new InitialPinState(w.right, w.rightPin, mcuConfig.getPinConfig().get(w.leftPin - 1).initialState) : new InitialPinState(w.left, w.leftPin, mcuConfig.getPinConfig().get(w.rightPin - 1).initialState)).collect(Collectors.toList());
		connected.forEach(w -> {
			// Gathers all of this component's MCU-linked pins into one map, e.g. {1: false, 3:
			// true}. Collectors.toMap throws IllegalStateException if the same component pin is
			// wired to the MCU twice.
			Map<Integer, Boolean> map = connections.stream().filter(c -> c.component == w).collect(Collectors.toMap(c -> c.componentPin, c -> c.initialState));
			w.powerCycle(map);
		});

	}

	/**
	 * Only this builder wraps every exception, including those from the LCD constructor, in a
	 * ConfigException. The other builders pass only wireUp's ConfigException through.
	 */
	private void lcd(String name, Properties props, SimAVR sim) throws ConfigException {
		// Widget config
		try {
			// Size and colour are fixed at 16 by 2 and green; only the label comes from the
			// properties.
			LCD lcd = new LCD(16, 2, Color.GREEN, getLabel(props, name), Component.Orientation.Vertical);

			// Wiring config
			wireUp(lcd, name, props, sim);
		} catch (Exception e) {
			throw new ConfigException(e);
		}
	}

	private void pushSwitch(String name, Properties props, SimAVR sim) throws ConfigException {
		// Widget config
		PushSwitch pushSwitch = new PushSwitch(getActiveLow(props, name), getLabel(props, name), Component.Orientation.Horizontal);

		// Wiring config
		wireUp(pushSwitch, name, props, sim);
	}

	private void led(String name, Properties props, SimAVR sim) throws ConfigException {
		// Widget config
		LED led = new LED(getActiveLow(props, name), getColour(props, name), getLabel(props, name), Component.Orientation.Horizontal);

		// Wiring config
		wireUp(led, name, props, sim);
	}

	private void shiftRegister(String name, Properties props, SimAVR sim) throws ConfigException {
		// Widget config
		boolean ledsEnabled = Boolean.parseBoolean(props.getProperty(name + ".ledsEnabled"));
		// Group 1 captures the pin number, so a key "sr.pin.3.label" yields "3", and that label is
		// then read from "sr.pin.3.label".
		List<String> pins = filterKeys(props, "^" + name + "\\.pin\\.(\\d+)\\.label", true);
		Map<Integer, String> pinLabels = new HashMap<>();
		pins.forEach(p -> {
			int i = Integer.parseInt(p);
			String label = getLabel(props, name + ".pin." + i);
			pinLabels.put(i, label);
		});
		ShiftRegister shiftRegister = new ShiftRegister(getLabel(props, name), pinLabels, ledsEnabled, Component.Orientation.Vertical);

		// Wiring config
		wireUp(shiftRegister, name, props, sim);
	}

	private void spiSpy(String name, Properties props, SimAVR sim) throws ConfigException {
		// Widget config
		SPISpy spy = new SPISpy(20, getLabel(props, name), Component.Orientation.Vertical);

		// Wiring config
		wireUp(spy, name, props, sim);
		// Every value the simulator reports on SPI is forwarded to this spy. The listener is added
		// after wiring and registration.
		sim.addSPIListener(value -> spy.received(value));
	}

	/**
	 * Example: "led1.pin.1.connect=mcu.pin.14" wires simulator pin 14 to led1 pin 1. A value of
	 * "GND" or "VCC" sets the pin low or high once and creates no wire. A value not ending in
	 * ".pin.<digits>" is ignored without error. The component is registered only after all of its
	 * pins are processed.
	 */
	private void wireUp(WireableComponent comp, String name, Properties props, SimAVR sim) throws ConfigException {
		// Wire-up config
		List<String> pins = filterKeys(props, "^" + name + "\\.pin\\.(\\d+)\\.connect", true);
		for (String pin : pins) {
			int pinNum = Integer.parseInt(pin);
			String key = name + ".pin." + pinNum + ".connect";
			String otherPinStr = props.getProperty(key);
			// The key came from the property keys, so this fires only when getProperty finds no
			// String value for it.
			if (otherPinStr == null) {
				throw new ConfigException(key);
			}
			if (otherPinStr.equals("GND")) {
				// Ground pin
				comp.setPinState(pinNum, false);
				continue;
			} else if (otherPinStr.equals("VCC")) {
				// Power pin
				comp.setPinState(pinNum, true);
				continue;
			}
			Pattern pattern = Pattern.compile("^(.*?)\\.pin\\.(\\d+)$");
			Matcher matched = pattern.matcher(otherPinStr);
			// "mcu.pin.14" gives otherName "mcu" and otherPin 14.
			if (matched.matches()) {
				String otherName = matched.group(1);
				int otherPin = Integer.parseInt(matched.group(2));
				// Is it a reserved name?
				Wireable otherComp;
				// "mcu" always resolves to the simulator, so a widget with that name can never be
				// a wiring target.
				if (otherName.equals("mcu")) {
					otherComp = sim;
				} else {
					otherComp = nameToComponent.get(otherName);
				}
				// The simulator or other widget is the left end and this component the right.
				// Wire.up attaches the listeners in both directions at once.
				wires.add(Wire.up(otherComp, otherPin, comp, pinNum));
			}
		}

		// Commit widget to configuration
		add(name, comp);
	}

	/**
	 * A missing label becomes the empty string, so constructors never receive null.
	 */
	private static String getLabel(Properties props, String name) {
		return props.getProperty(name + ".label", "");
	}

	/**
	 * Color.valueOf accepts JavaFX colour strings such as "blue" or "#00ff00" and throws
	 * IllegalArgumentException on text it cannot parse. Red is used when the key is absent.
	 */
	private static Color getColour(Properties props, String name) {
		String c = props.getProperty(name + ".colour");
		if (c != null) {
			return Color.valueOf(c);
		} else {
			return Color.RED;
		}
	}

	/**
	 * Active-low only when the property reads "true"; missing or any other text means active-high.
	 */
	private static boolean getActiveLow(Properties props, String name) {
		return Boolean.parseBoolean(props.getProperty(name + ".activeLow"));
	}

	// If group is true, the regex must have a capture group and returned (because matched) output
	// is the capturing group 1. Otherwise returns the original key
	private static List<String> filterKeys(Properties props, String regex, boolean group) {
		Pattern pattern = Pattern.compile(regex);
		// Keys are converted with toString, and their order follows the Properties key set, so
		// pins are visited in no fixed order.
		Stream<String> keys = props.keySet().stream().map(e -> e.toString());
		Stream<String> matchedStream;
		if (group) {
			matchedStream = keys.map(e -> {
				Matcher matched = pattern.matcher(e);
				if (matched.matches()) {
					return matched.groupCount() > 0 ? matched.group(1) : null;
				}
				return null;
			});
		} else {
			matchedStream = keys.filter(e -> pattern.matcher(e).matches());
		}
		// Drops the nulls from non-matching keys and any empty capture, so only usable pin numbers
		// or keys remain.
		return matchedStream.filter(e -> !Strings.isNullOrEmpty(e)).collect(Collectors.toList());
	}

	private void add(String name, WireableComponent component) {
		components.add(component);
		nameToComponent.put(name, component);
	}

	/**
	 * Pairs a component pin with the level it should take on power-up; exists only while
	 * resetComponents builds its per-component maps.
	 */
	private static class InitialPinState {
		private final Wireable component;
		private final int componentPin;
		private final boolean initialState;

		public InitialPinState(Wireable component, int componentPin, boolean initialState) {
			this.component = component;
			this.componentPin = componentPin;
			this.initialState = initialState;
		}
	}

}
