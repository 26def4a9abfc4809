/*
 * Drives one simulated AVR chip through libsimavr using JNA, and bridges its pin, port, UART and
 * SPI signals to Java listeners. makeMCUByName creates the native core, and init, loadFirmware,
 * reset, run and terminate wrap the matching native calls, with run returning the CPU state as an
 * enum. Pin writes update the PORT register and raise the pin's IRQ. Listener adapters are
 * registered on native IRQs and kept in lists. The chip model maps package pin numbers to port
 * pins, and the MCU config supplies the starting levels that reset applies to input pins.
 */
package com.elbetec.javr.simavr;

import com.elbetec.javr.MCUConfig;
import com.elbetec.javr.PinConfig;
import com.elbetec.javr.WireableAVR;
import com.elbetec.javr.avr.AVR8;
import com.elbetec.javr.avr.PortPin;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.joou.UByte;

public class SimAVR implements WireableAVR
{
    // avr instance required from libsimavr
    private SimAVRLibrary.AvrPointer avr;

    /**
     * Holds every adapter for the life of this object, because a JNA callback that is
     * garbage-collected stops working in native code that still calls it.
     */
    private final Map<PortPin, List<CallAdapter>> changeListeners = new HashMap<>();
    private final List<CallAdapter> uartListeners = new ArrayList<>();
    private final List<CallAdapter> spiListeners = new ArrayList<>();
    private final AVR8 chip;
    private final MCUConfig config;

    static private final SimAVRLibrary simavr = new SimAVRLibraryDirect();

    // CPU states in libsimavr order; ordinals are passed to and returned from the native library
    public enum CPUState
    {
        Limbo,      // before init state
        Stopped,    // stopped, but can be restarted
        Running,    // running free
        Sleeping,   // sleeping, awaiting interrupt
        Step,       // stepping one instruction
        StepDone,   // done stepping one instruction
        Done,       // run ended, will be unloaded
        Crashed;    // crash state, will be unloaded

        /**
         * Cached copy of values(), so each run call can turn the native state number into an enum
         * without building a new array.
         */
        private static final CPUState[] enumValues = CPUState.values();
    }

    public enum LogLevel { OUTPUT, ERROR, WARNING, TRACE }

    static public SimAVR makeMCUByName(String name, AVR8 chip, MCUConfig config)
    {
        return new SimAVR(name, chip, config);
    }

    // make instance
    private SimAVR(String name, AVR8 chip, MCUConfig config)
    {
        avr = simavr.avr_make_mcu_by_name(name);

        // An unknown MCU name shows up as a null native pointer inside the returned wrapper.
        if (avr.getPointer() == null)
        {
            throw new IllegalArgumentException("Unknown AVR " + name);
        }

        this.chip = chip;
        this.config = config;
    }

    public void setPC(int addr)
    {
        simavr.avr_set_pc(avr, addr);
    }

    public void setLog(LogLevel level)
    {
        // The ordinal is passed as the native log level, so the enum order matters: OUTPUT is 0
        // and TRACE is 3.
        simavr.avr_set_log(avr, level.ordinal());
    }

    public void setTrace(boolean enabled)
    {
        simavr.avr_set_trace(avr, enabled);
    }

    public void setGDBPort(short port)
    {
        simavr.avr_set_gdb_port(avr, port);
    }

    public void setState(CPUState state)
    {
        simavr.avr_set_state(avr, state.ordinal());
    }

    public int init()
    {
        System.out.println("SimAVR.init()");
        return simavr.avr_init(avr);
    }

    public void loadFirmware(Elf firmware)
    {
        System.out.println("SimAVR.loadFirmware()");
        simavr.avr_load_firmware(avr, firmware.getPointer());
    }

    public int gdbInit() throws InterruptedException, ExecutionException
    {
        System.out.println("SimAVR.gdbInit()");
        return simavr.avr_gdb_init(avr);
    }

    public void reset(boolean paused)
    {
        System.out.println("SimAVR.reset()");
        simavr.avr_reset(avr);

        // Runs after the native reset so that the configured input levels are written on top of
        // the reset state; with paused set, the core is then left Stopped.
        setInitialPinState();

        if (paused)
        {
            setState(CPUState.Stopped);
        }
    }

    public CPUState run() throws InterruptedException, ExecutionException
    {
        int state = simavr.avr_run(avr);
        // The native number is used as an ordinal index, so 2 gives Running.
        return CPUState.enumValues[state];
    }

    public void terminate()
    {
        System.out.println("SimAVR.terminate()");
        simavr.avr_terminate(avr);
    }

    public void addUARTListener(ByteListener listener)
    {
        CallAdapter caller = new ByteCallAdapter(listener);

        uartListeners.add(caller);

        // The adapter is kept in uartListeners and its callback is registered on IRQ 1 of UART
        // '0'.
        SimAVRLibrary.IrqPointer irq = simavr.avr_io_getirq(avr, SimUtils.AVR_IOCTL_UART_GETIRQ('0'), 1);

        simavr.avr_irq_register_notify(irq, caller.getNativeCallable(), null);
    }

    @Override
    public void addPinStateChangeListener(Port port, int pinNumber, PinStateChangeListener listener)
    {
        CallAdapter caller = new PinStateCallAdapter(listener);
        registerPort(port, caller, pinNumber);
    }

    @Override
    public void addPortStateChangeListener(Port port, PortStateChangeListener listener)
    {
        CallAdapter caller = new PortStateCallAdapter(listener);

        // One adapter is registered on all 8 pins of the port; its callback reads the IRQ number
        // so the listener can tell which pin changed.
        for (int i = 0; i < 8; i++)
        {
            registerPort(port, caller, i);
        }
    }

    public void addSPIListener(ByteListener listener)
    {
        CallAdapter caller = new ByteCallAdapter(listener);

        spiListeners.add(caller);

        SimAVRLibrary.IrqPointer irq = simavr.avr_io_getirq(avr, SimUtils.AVR_IOCTL_SPI_GETIRQ(0), 1);

        simavr.avr_irq_register_notify(irq, caller.getNativeCallable(), null);
    }

    public void setPinState(Port port, int pin, boolean value)
    {
        short addr = port.getPortAddr();
        // Example for pin 3: the mask is 0x08, so with the register at 0x01, true writes 0x09 and
        // false writes 0x01 & ~0x08, which is 0x01.
        byte val = (byte) (1 << pin);
        byte currentValue = simavr.avr_core_watch_read(avr, addr);

        val = (byte) (value ? currentValue | val : currentValue & ~val);

        simavr.avr_core_watch_write(avr, addr, val);

        // Besides writing the register, the pin's IRQ is raised so that callbacks registered on
        // that pin are notified.
        SimAVRLibrary.IrqPointer irq = simavr.avr_io_getirq(avr, SimUtils.AVR_IOCTL_IOPORT_GETIRQ(port.getPort()), pin);
        simavr.avr_raise_irq(irq, value ? 1 : 0);
    }

    public Map<Port, UByte> getPortStates()
    {
        Map<Port, UByte> map = new HashMap<>();

        for (Port port : chip.getSupportedPorts())
        {
            // UByte shows the register as unsigned, so a raw byte of -1 appears as 255.
            map.put(port, UByte.valueOf(simavr.avr_core_watch_read(avr, port.getPortAddr())));
        }

        return map;
    }

    public void dumpPorts()
    {
        for (Port port : chip.getSupportedPorts())
        {
            short addr = port.getPortAddr();
            byte currentValue = simavr.avr_core_watch_read(avr, addr);
            System.out.println("Dump: Port" + port.getPort() + " = " + UByte.valueOf(currentValue).toString());
        }
    }

    private interface CallAdapter
    {
        SimAVRLibrary.IrqNotify getNativeCallable();
    }

    private static class ByteCallAdapter implements CallAdapter
    {
        private final SimAVRLibrary.IrqNotify notify;

        ByteCallAdapter(ByteListener listener)
        {
            notify = new SimAVRLibrary.IrqNotify()
            {
                @Override
                public void invoke(SimAVRLibrary.IrqPointer irqResult, int value, Pointer param)
                {
                    // The IRQ value is cut to its low 8 bits.
                    listener.received((byte) value);
                }
            };
        }

        @Override
        public SimAVRLibrary.IrqNotify getNativeCallable()
        {
            return notify;
        }
    }

    public interface PinStateChangeListener
    {
        void changed(boolean value);
    }

    private static class PinStateCallAdapter implements CallAdapter
    {
        private final PinStateChangeListener listener;
        private final SimAVRLibrary.IrqNotify notify = new SimAVRLibrary.IrqNotify()
        {
            @Override
            public void invoke(SimAVRLibrary.IrqPointer irqResult, int value, Pointer param)
            {
                // Any positive IRQ value counts as high.
                PinStateCallAdapter.this.listener.changed(value > 0);
            }

            @Override
            protected void finalize() throws Throwable
            {
                System.err.println("PinStateCallAdapter:IrqNotify: gone");
            }
        };

        PinStateCallAdapter(PinStateChangeListener listener)
        {
            this.listener = listener;
        }

        @Override
        public SimAVRLibrary.IrqNotify getNativeCallable()
        {
            return notify;
        }

        @Override
        protected void finalize() throws Throwable
        {
            System.out.println("PinStateCallAdapter: gone");
        }
    }

    public interface PortStateChangeListener
    {
        void changed(boolean value, int irqNumber);
    }

    private static class PortStateCallAdapter implements CallAdapter
    {
        private final PortStateChangeListener listener;
        private final SimAVRLibrary.IrqNotify notify = new SimAVRLibrary.IrqNotify()
        {
            @Override
            public void invoke(SimAVRLibrary.IrqPointer irqResult, int value, Pointer param)
            {
                // Gets the number of the IRQ that fired, which tells a port-wide listener which
                // pin changed.
                int irqNumber = SimAVR.simavr.irq_get_irq(irqResult);
                PortStateCallAdapter.this.listener.changed(value > 0, irqNumber);
            }

            @Override
            protected void finalize() throws Throwable
            {
                System.err.println("PortStateCallAdapter:IrqNotify: gone");
            }
        };

        PortStateCallAdapter(PortStateChangeListener listener)
        {
            this.listener = listener;
        }

        @Override
        public SimAVRLibrary.IrqNotify getNativeCallable()
        {
            return notify;
        }

        @Override
        protected void finalize() throws Throwable
        {
            System.err.println("PortStateCallAdapter: gone");
        }
    }

    public interface ByteListener
    {
        void received(byte value);
    }

    /**
     * Groups adapters by PortPin, creating the list on first use, then registers the adapter's
     * callback on that pin's IRQ. The same adapter can be stored under several pins.
     */
    private void registerPort(Port port, CallAdapter caller, int i)
    {
        PortPin portPin = PortPin.from(port, i);
        List<CallAdapter> list = changeListeners.get(portPin);

        if (list == null)
        {
            list = new ArrayList<>();
            changeListeners.put(portPin, list);
        }

        list.add(caller);

        SimAVRLibrary.IrqPointer irq = simavr.avr_io_getirq(avr, SimUtils.AVR_IOCTL_IOPORT_GETIRQ(port.getPort()), i);
        simavr.avr_irq_register_notify(irq, caller.getNativeCallable(), null);
    }

    private void setInitialPinState()
    {
        System.out.println("SimAVR.setInitialPinState()");
        // Only Input pins get a starting level, and pins the chip cannot map to a port are
        // skipped. The resulting PORT registers are then printed.
        config.getPinConfig().forEach(pc ->
        {
            // We're interested in inputs only
            if (pc.direction == PinConfig.Direction.Input)
            {
                PortPin pp = chip.getPortPin(pc.number);

                if (pp != null)
                    setPinState(pp.port, pp.pin, pc.initialState);
            }
        });

        dumpPorts();
    }

    /**
     * Package-private so that only the simavr classes reach the native core.
     */
    SimAVRLibrary.AvrPointer getPointer()
    {
        return avr;
    }

    @Override
    public void addPinStateChangeListener(int pinNumber, PinStateChangeListener listener)
    {
        CallAdapter caller = new PinStateCallAdapter(listener);
        PortPin pp = chip.getPortPin(pinNumber);
        // A pin with no port, such as a supply pin, never changes.
        if (pp != null)
            registerPort(pp.port, caller, pp.pin);
    }

    @Override
    public void setPinState(int pinNumber, boolean value)
    {
        // Turns the package pin number into a port and bit; pins that do not map to a port are
        // ignored.
        PortPin pp = chip.getPortPin(pinNumber);
        if (pp != null)
            setPinState(pp.port, pp.pin, value);
    }

    @Override
    public void powerCycle(Map<Integer, Boolean> initialStates)
    {

    }
}
