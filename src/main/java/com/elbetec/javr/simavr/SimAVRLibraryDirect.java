/*
 * Implements SimAVRLibrary through JNA direct mapping: each native method is bound to the library
 * function with the same name, so a call goes straight to native code without an interface proxy.
 */
package com.elbetec.javr.simavr;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * JNA direct mapping of SimAVRLibrary onto libjavrsimavr, found on jna.library.path. That library
 * is linked to libsimavr, so simavr's own functions resolve through it as well.
 */
public class SimAVRLibraryDirect implements SimAVRLibrary
{
    static
    {
        // Runs once, when the class is initialised, and binds every native method declared below;
        // if the library cannot be loaded, that initialisation fails and no method here can be
        // called.
        Native.register(SimAVRLibraryDirect.class, "javrsimavr");
    }

    /**
     * Each signature must match both its SimAVRLibrary counterpart and the native function's
     * parameter and return types.
     */
    public native ElfPointer elf_alloc_elf_firmware();
    public native void elf_dealloc_elf_firmware(ElfPointer elf);
    public native String elf_get_mmcu(ElfPointer elf);
    public native void elf_set_mmcu(ElfPointer elf, String name);
    public native int elf_get_frequency(ElfPointer elf);
    public native void elf_set_frequency(ElfPointer elf, int frequency);
    public native int elf_get_flashbase(ElfPointer elf);
    public native int elf_read_firmware(String file, ElfPointer elf);

    public native AvrPointer avr_make_mcu_by_name(String name);
    public native int avr_init(AvrPointer avr);
    public native void avr_load_firmware(AvrPointer avr, ElfPointer elf);
    public native int avr_gdb_init(AvrPointer avr);
    public native void avr_reset(AvrPointer avr);
    public native int avr_run(AvrPointer avr);
    public native void avr_terminate(AvrPointer avr);

    public native void avr_set_pc(AvrPointer avr, int addr);
    public native void avr_set_log(AvrPointer avr, int level);
    public native void avr_set_trace(AvrPointer avr, boolean enabled);
    public native void avr_set_gdb_port(AvrPointer avr, short port);
    public native void avr_set_state(AvrPointer avr, int state);

    public native IrqPointer avr_io_getirq(AvrPointer avr, int ctl, int index);
    public native void avr_irq_register_notify(IrqPointer irq, IrqNotify notify, Pointer param);
    public native void avr_raise_irq(IrqPointer irq, int value);
    public native int irq_get_irq(IrqPointer irq);

    public native byte avr_core_watch_read(AvrPointer avr, short addr);
    public native void avr_core_watch_write(AvrPointer avr, short addr, byte value);
}
