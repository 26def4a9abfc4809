package com.elbetec.javr.components.lcd;

import com.github.quarelix.stateless4j.StateConfiguration;
import com.github.quarelix.stateless4j.StateMachine;
import com.github.quarelix.stateless4j.StateMachineConfig;
import com.github.quarelix.stateless4j.transitions.Transition;

import java.util.Arrays;

/**
 * Turns pin changes on RS, R/W, E and D0 to D7 into instruction and data writes. Instructions
 * drive a stateless4j state machine, and data goes into 80 cells of DDRAM.
 */
public class LCDProcessor {

    private static final boolean highFirst = true;

    private boolean RS;
    private boolean RW;
    private boolean E;
    private byte D;

    private boolean fourBit;

    // accessed 4 bits at a time
    private boolean highNibble;

    // Character count = 80
    private int ddramAddr;
    /**
     * Cells hold character codes 0 to 255, and ddramAddr stays within 0 to 79.
     */
    private short[] ddram = new short[80];

    // Set CGRAM address points data writes at CGRAM, which is not drawn, until DDRAM is addressed
    private boolean cgram;

    private enum LCDState {
        Idle,

        Init1,
        Init2,
        Init3,

        // cmd/instr
        ModeSet,
        DisplayControl,

        ClearDisplay,
        EntryModeSet,
        ReturnHome,

        FunctionSet,

        SetDDRAMAddr,
        SetCGRAMAddr
    }

    private final StateMachineConfig<LCDState, Byte> lcdConfig;
    private final StateMachine<LCDState, Byte> lcdStateMachine;

    private final LCDDisplay display;

    {
        lcdConfig = new StateMachineConfig<>();
    }

    private StateMachine<LCDState, Byte> configure() {
        StateConfiguration<LCDState, Byte> idleState = lcdConfig.configure(LCDState.Idle);
        // Init sequence: 0x30 three times from Idle, then 0x30 or 0x20 returns to Idle and sets
        // the bus width.
        idleState.permit(b(0x30), LCDState.Init1); // Function set
        idleState.permit(b(0x01), LCDState.ClearDisplay);

        // Masked matches cover ranges: 0x02-0x03 ReturnHome, 0x04-0x07 EntryModeSet, 0x08-0x0F
        // DisplayControl, 0x10-0x1F cursor or display shift (accepted, no effect), 0x20-0x3F
        // FunctionSet, 0x40-0x7F SetCGRAMAddr, 0x80-0xFF SetDDRAMAddr. Bytes are signed, but the
        // masks drop sign-extended bits, e.g. (byte) 0x85 & 0x80 is 0x80.
        idleState.permitRange(b -> (b & 0xfe) == 0x02, LCDState.ReturnHome);
        idleState.permitRange(b -> (b & 0xfc) == 0x04, LCDState.EntryModeSet);
        idleState.permitRange(b -> (b & 0xf8) == 0x08, LCDState.DisplayControl);
        idleState.permitRange(b -> (b & 0xf0) == 0x10, LCDState.Idle);
        idleState.permitRange(b -> (b & 0xe0) == 0x20, LCDState.FunctionSet);
        idleState.permitRange(b -> (b & 0xc0) == 0x40, LCDState.SetCGRAMAddr);
        idleState.permitRange(b -> (b & 0x80) == 0x80, LCDState.SetDDRAMAddr);

        lcdConfig.configure(LCDState.Init1).permit(b(0x30), LCDState.Init2);
        lcdConfig.configure(LCDState.Init2).permit(b(0x30), LCDState.Init3);
        // The trigger that leaves Init3 picks four- or eight-bit mode in setMode.
        lcdConfig.configure(LCDState.Init3).onExit(this::setMode)
                .permit(b(0x30), LCDState.Idle)
                .permit(b(0x20), LCDState.Idle);

        // Command states do their work on entry and are configured to go on to Idle.
        lcdConfig.configure(LCDState.ClearDisplay).onEntry(this::clearDisplay).transitionTo(LCDState.Idle);
        lcdConfig.configure(LCDState.ReturnHome).onEntry(this::returnHome).transitionTo(LCDState.Idle);
        lcdConfig.configure(LCDState.EntryModeSet).onEntry(this::entryModeSet).transitionTo(LCDState.Idle);
        lcdConfig.configure(LCDState.DisplayControl).onEntry(this::displayControl).transitionTo(LCDState.Idle);
        lcdConfig.configure(LCDState.FunctionSet).onEntry(this::functionSet).transitionTo(LCDState.Idle);
        lcdConfig.configure(LCDState.SetDDRAMAddr).onEntry(this::setDDRAMAddr).transitionTo(LCDState.Idle);
        lcdConfig.configure(LCDState.SetCGRAMAddr).onEntry(t -> cgram = true).transitionTo(LCDState.Idle);

        return new StateMachine<>(LCDState.Idle, lcdConfig);
    }

    private void setMode(Transition<LCDState, Byte> t) {
        // FIXME should really make the 30 -> 30 -> 20 condition explicit

        if (t.getTrigger() == 0x20) {
            // Only 0x20 selects four-bit mode, and 0x30 selects eight-bit.
            fourBit = true;
        } else {
            fourBit = false;
        }
    }

    private void displayControl(Transition<LCDState, Byte> t) {

    }

    private void clearDisplay(Transition<LCDState, Byte> t) {
        Arrays.fill(ddram, (short)0);
        ddramAddr = 0;
        cgram = false;

        display.setDisplay(0, Arrays.copyOfRange(ddram, 0, 64));
        display.setDisplay(1, Arrays.copyOfRange(ddram, 64, 80));
    }

    private void entryModeSet(Transition<LCDState, Byte> t) {

    }

    private void returnHome(Transition<LCDState, Byte> t) {
        ddramAddr = 0;
        cgram = false;
    }

    private void functionSet(Transition<LCDState, Byte> t) {

    }

    private void setDDRAMAddr(Transition<LCDState, Byte> t) {
        // get lower 7 bits
        int addr = t.getTrigger() & 0x7f;
        cgram = false;

        // Addresses 80 to 127 are reported and leave ddramAddr unchanged; e.g. 0x85 sets it to 5.
        if (addr < 80) {
            ddramAddr = addr;
        } else {
            System.err.println("LCD: Error- Set DDRAM Address: " + addr + " >= 80");
        }
    }

    public LCDProcessor(LCDDisplay display) {
        this.display = display;

        // configure must run before the machine is used, and the machine starts in Idle.
        lcdStateMachine = configure();

        reset();
    }

    /**
     * Only the bus mode, nibble phase and address are reset. DDRAM contents and machine state stay
     * as they are.
     */
    public void reset() {
        fourBit = false;
        highNibble = true;

        ddramAddr = 0;

        // TODO init other subsystems
    }

    /**
     * Stores the byte as unsigned, e.g. -1 becomes 255, then advances the address.
     */
    private void writeDDRAM(byte data) {
        // write to ddram, then pass segments of it to the output display
        ddram[ddramAddr++] = (short) (data & 0xff);

        // Display row 0 receives cells 0 to 63 and row 1 receives cells 64 to 79, each as a copy.
        display.setDisplay(0, Arrays.copyOfRange(ddram, 0, 64));
        display.setDisplay(1, Arrays.copyOfRange(ddram, 64, 80));

        // Wraps to cell 0 after cell 79.
        if (ddramAddr >= 80) {
            ddramAddr = 0;
        }
    }

    public boolean isRS() {
        return RS;
    }

    public void setRS(boolean rS) {
        // Changing RS restarts nibble pairing, so the next four-bit transfer starts with the high
        // nibble.
        if (RS != rS) {
            RS = rS;
            highNibble = true; // TODO base on 4 or 8 bit mode
        }
    }

    public boolean isRW() {
        return RW;
    }

    public void setRW(boolean rW) {
        if (RW != rW) {
            RW = rW;
            highNibble = true;
        }
    }

    public boolean isE() {
        return E;
    }

    // TODO either split in 2 parts, or don't have this directly, so possible data race not present (need sync)
    // (though very unlikely, should try to keep 'host' and 'device' in sync for debugging)

    // eFall if E was previously high but is not now
    public void setE(boolean e) {
        // Only a falling edge of E acts. A rising edge or an unchanged value does nothing.
        boolean oldE = E;
        E = e;

        if (oldE && !e) {
            eFall();
        }
    }

    private void eFall() {
        if (fourBit) {
            // 4BIT means need to read in high first,
            // then low, and execute if high first
            highNibble = !highNibble;

            // In four-bit mode the first fall only keeps the high nibble. The second fall
            // completes the byte and executes it.
            if (!highNibble) {
                return;
            }
        }

        // RS and R/W select one of four transfers, and only instruction and data writes act.
        if (!RS && !RW) { // Instr. Write
            writeInstrReg();
        } else if (!RS && RW) { // Busy flag
            readBusyAndAddr();
        } else if (RS && RW) { // Data read
            readDataReg();
        } else { // Data write
            writeDataReg();
        }
    }

    private void writeDataReg() {
        if (!cgram)
            writeDDRAM(D);
    }

    private void readDataReg() {
    }

    private void readBusyAndAddr() {
    }

    /**
     * Feeds the full byte to the state machine. A byte with no permitted transition from the
     * current state goes to stateless4j's unhandled-trigger handling.
     */
    private void writeInstrReg() {
        // TODO assert RS == off

        // TODO preside over state machine that establishes the current mode, and
        // executes instructions and changes mode
        lcdStateMachine.fire(D);
    }

    /**
     * In four-bit mode D0 to D3 are ignored. D4 to D7 set bits 4 to 7 while highNibble is true and
     * bits 0 to 3 otherwise, e.g. D5 sets bit 1 for the low nibble.
     */
    public void setD(int index, boolean value) {
        if (fourBit) {
            if (index < 4) {
                return;
            } else {
                if (!highNibble) {
                    index -= 4;
                }
            }
        }

        if (value) {
            D |= (1 << index);
        } else {
            D &= ~(1 << index);
        }
    }

    /**
     * Narrows to byte so triggers match the Byte type; 0x80 becomes -128.
     */
    byte b(int i) {
        return (byte)i;
    }
}
